/*
 * Averages how far a group's members are turned up, on a 0 to 100 scale. Both methods first walk
 * the group's node addresses and then its group addresses, skipping any member that AgavePrefs
 * marks as excluded for this group. Each remaining member is wrapped in a DimmerNode, and its ST
 * value, scaled to 100, is added to a running sum. getStatusText turns the mean into off, on or
 * percent text, and getStatusPercent returns it as a number. Each call opens its own
 * NodeDataSource and keeps no state between calls.
 */
package com.lorrafen.apps.agave.objects;

import android.content.Context;

import com.lorrafen.apps.agave.R;
import com.lorrafen.apps.agave.data.store.NodeDataSource;
import com.lorrafen.apps.agave.utils.AgavePrefs;
import com.lorrafen.apps.agaveshared.model.GroupInfo;
import com.lorrafen.apps.agaveshared.model.PropertyInfo;

public class GroupStatus {

	/**
	 * Scaling divides by OL when OL is positive, else by getMaxLevel, using integer division. For
	 * example, ST 127 over OL 255 gives 12700/255 = 49, not 49.8.
	 */
	public static String getStatusText(GroupInfo group, Context context) {

		double status = 0;
		int deviceCount = 0;
        NodeDataSource dataSource = new NodeDataSource(context);
		
		for (String node : group.getNodeAddresses()) {
			
			try {
                if (AgavePrefs.isSceneExcluded(group.getAddress(), node, context)) {
                    continue;
                }

				DimmerNode dimmerNode = new DimmerNode(dataSource.getNodeByAddress(node), context);
				// The count rises before the properties are read. A member with no ST, or one that
				// throws after this point, still counts in the divisor while adding nothing to the
				// sum.
				deviceCount++;
				PropertyInfo onLevelProp = dimmerNode.getProperty("OL");
				PropertyInfo statusProp = dimmerNode.getProperty("ST");
				
				if (onLevelProp != null && statusProp != null && onLevelProp.getValue() > 0) {
					status += statusProp.getValue() * 100 / onLevelProp.getValue();
				} else if (statusProp != null) {
					status += statusProp.getValue() * 100 / dimmerNode.getMaxLevel();
				}
			} catch (NullPointerException npe) {
				// A NullPointerException from one member only drops that member, and the loop goes
				// on with the next.
				npe.printStackTrace();
			}
		}
		// Entries from getGroupAddresses are looked up, filtered and scaled exactly like node
		// entries, and each counts once in the mean.
		for (String node : group.getGroupAddresses()) {
			
			try {
                if (AgavePrefs.isSceneExcluded(group.getAddress(), node, context)) {
                    continue;
                }

				DimmerNode dimmerNode = new DimmerNode(dataSource.getNodeByAddress(node), context);
				deviceCount++;
				PropertyInfo onLevelProp = dimmerNode.getProperty("OL");
				PropertyInfo statusProp = dimmerNode.getProperty("ST");
				
				if (onLevelProp != null && statusProp != null && onLevelProp.getValue() > 0) {
					status += statusProp.getValue() * 100 / onLevelProp.getValue();
				} else if (statusProp != null) {
					status += statusProp.getValue() * 100 / dimmerNode.getMaxLevel();
				}
			} catch (NullPointerException npe) {
				npe.printStackTrace();
			}
		}

		// A zero sum also covers an empty group or one whose members were all skipped. So
		// deviceCount is above 0 whenever the division below runs.
		if (status == 0) {
			return context.getString(R.string.status_off);
		}
		
		status = status/deviceCount;
		
		// Only an exact mean of 100 reads as on. Members at 100 and 50 give 75, shown as "75%".
		// Members at 100, 100 and 50 give 83.33, cut to "83%".
		if (status == 100) {
			return context.getString(R.string.status_on);
		} else {
			return (int)status+"%";
		}
	}

	/**
	 * Same walk and mean as getStatusText, but returns the double uncut, for example 83.33 for
	 * members at 100, 100 and 50.
	 */
	public static double getStatusPercent(GroupInfo group, Context context) {

		double status = 0;
		int deviceCount = 0;
        NodeDataSource dataSource = new NodeDataSource(context);
		
		for (String node : group.getNodeAddresses()) {
			
			try {
                if (AgavePrefs.isSceneExcluded(group.getAddress(), node, context)) {
                    continue;
                }

				DimmerNode dimmerNode = new DimmerNode(dataSource.getNodeByAddress(node), context);
				deviceCount++;
				PropertyInfo onLevelProp = dimmerNode.getProperty("OL");
				PropertyInfo statusProp = dimmerNode.getProperty("ST");
				
				if (onLevelProp != null && statusProp != null && onLevelProp.getValue() > 0) {
					status += statusProp.getValue() * 100 / onLevelProp.getValue();
				} else if (statusProp != null) {
					status += statusProp.getValue() * 100 / dimmerNode.getMaxLevel();
				}
			} catch (NullPointerException npe) {
				npe.printStackTrace();
			}
		}
		for (String node : group.getGroupAddresses()) {
			
			try {
                if (AgavePrefs.isSceneExcluded(group.getAddress(), node, context)) {
                    continue;
                }

				DimmerNode dimmerNode = new DimmerNode(dataSource.getNodeByAddress(node), context);
				deviceCount++;
				PropertyInfo onLevelProp = dimmerNode.getProperty("OL");
				PropertyInfo statusProp = dimmerNode.getProperty("ST");
				
				if (onLevelProp != null && statusProp != null && onLevelProp.getValue() > 0) {
					status += statusProp.getValue() * 100 / onLevelProp.getValue();
				} else if (statusProp != null) {
					status += statusProp.getValue() * 100 / dimmerNode.getMaxLevel();
				}
			} catch (NullPointerException npe) {
				npe.printStackTrace();
			}
		}

		if (status == 0) {
			return 0;
		}
		
		status = status/deviceCount;
		
		if (status == 100) {
			return 100;
		} else {
			return status;
		}
	}
}
