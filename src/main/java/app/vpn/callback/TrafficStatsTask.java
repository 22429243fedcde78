/*
 * Runs once per tick and reads the uplink and downlink counters for each tag from
 * V2RayManager.point. It divides them by the time since the last sample to get speeds and builds a
 * tab-aligned text table from them. Whenever output happens, a direct row is appended and the text
 * and totals go to V2RayManager.flush. The shared BooleanRef remembers whether the previous tick
 * saw no traffic, so two idle ticks in a row skip the update.
 */
package app.vpn.callback;

import app.net.TrafficMonitor;

import java.util.Iterator;
import java.util.List;
import java.util.function.Consumer;

import kotlin.jvm.internal.Ref;

/**
 * 流量统计任务类
 */
public final class TrafficStatsTask implements Consumer<Object> {
	public final List tags;
	public final Ref.BooleanRef zeroSpeedFlag;
	
	public TrafficStatsTask(List tags, Ref.BooleanRef zeroSpeedFlag) {
		this.tags = tags;
		this.zeroSpeedFlag = zeroSpeedFlag;
	}
	
	@Override
	public final void accept(Object tick) {
		long currentTime = System.currentTimeMillis();
		// Seconds since the previous sample, because lastSampleTime is updated at the end of each
		// call.
		double interval = (currentTime - V2RayManager.lastSampleTime) / 1000.0;
		long total = 0;
		StringBuilder info = new StringBuilder();
		if (tags != null) {
			Iterator iterator = tags.iterator();
			while (iterator.hasNext()) {
				String tag = (String) iterator.next();
				long uplink = V2RayManager.point.queryStats(tag, "uplink");
				long downlink = V2RayManager.point.queryStats(tag, "downlink");
				if (uplink + downlink > 0) {
					double uplinkSpeed = uplink / interval;
					double downlinkSpeed = downlink / interval;
					//tag名称前六个字符
					if (tag == null) {
						tag = "no tag";
					}
					String tagPrefix = tag.substring(0, Math.min(tag.length(), 6));
					info.append(tagPrefix);
					//按名称长度补齐制表符
					int length = tagPrefix.length();
					// Pads to the tab stop: last is 6 for an even length and 5 for an odd one. For
					// example, length 3 gives last 5, so columns 3 and 5 add two tabs, while
					// length 6 adds one tab.
					int last = 6 - Math.floorMod(6 - length, 2);
					for (int column = length; column <= last; column += 2) {
						info.append("\t");
					}
					String speedString = new StringBuilder("•  ").append(TrafficMonitor.formatSpeed((long) uplinkSpeed, false)).append("↑  ").append(TrafficMonitor.formatSpeed((long) downlinkSpeed, false)).append("↓\n").toString();
					info.append(speedString);
					total += (uplink + downlink);
				}
			}
		}
		
		long directUplink = V2RayManager.point.queryStats("direct", "uplink");
		long directDownlink = V2RayManager.point.queryStats("direct", "downlink");
		boolean realZero = total == 0 && directUplink == 0 && directDownlink == 0;
		if (realZero && zeroSpeedFlag.element) {
			//连续两次无流量时不更新统计信息
		} else {
			if (total == 0) {
				//无代理流量时，显示第一个 tag 的零速率
				String tagStr = null;
				if(tags != null && !tags.isEmpty()) {
					tagStr = (String) tags.get(0);
				}
				V2RayManager.appendRow(info, tagStr, 0.0, 0.0);
			}
			//展示直连流量
			V2RayManager.appendRow(info, "direct", directUplink / interval, directDownlink / interval);
			V2RayManager.flush(info.toString(), total, directDownlink + directUplink);
		}
		zeroSpeedFlag.element = realZero;
		V2RayManager.lastSampleTime = currentTime;
	}
}
