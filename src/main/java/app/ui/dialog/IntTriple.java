/*
 * Mutable holder for three ints; the no-argument constructor leaves all three at zero.
 */
package app.ui.dialog;

public class IntTriple {
  public int first;
  public int second;
  public int third;

  public IntTriple() {
  }

  public IntTriple(int f, int s, int t) {
    first = f;
    second = s;
    third = t;
  }
}
