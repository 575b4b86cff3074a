/*
 * Bundles a bridge node with six sibling nodes. Their addresses replace this node's last character
 * with 2 through 7, and each is loaded from NodeDataSource and wrapped as a SwitchNode. The
 * getters return those wrappers, and getSelf returns this node.
 */
package com.lorrafen.apps.agave.objects;

import android.content.Context;

import com.lorrafen.apps.agave.data.store.NodeDataSource;
import com.lorrafen.apps.agaveshared.model.Node2;

public class SmokeBridgeNode extends SwitchNode {

	private static String tag = "ISYSmokeBridgeNode";

	private final SwitchNode node2;
	private final SwitchNode node3;
	private final SwitchNode node4;
	private SwitchNode node5;
	private SwitchNode node6;
	private final SwitchNode node7;
	private final NodeDataSource nodeStore;

	public SmokeBridgeNode(Node2 node, Context context) {
		
		super(node, context);
		
		nodeStore = new NodeDataSource(context);
		
		// sub-nodes share this node's address with the last character replaced by their index
		node2 = new SwitchNode(nodeStore.getNodeByAddress(this.getAddress().substring(0,this.getAddress().length()-1)+"2"), context);
		node3 = new SwitchNode(nodeStore.getNodeByAddress(this.getAddress().substring(0,this.getAddress().length()-1)+"3"), context);
		node4 = new SwitchNode(nodeStore.getNodeByAddress(this.getAddress().substring(0,this.getAddress().length()-1)+"4"), context);
		
		// Nodes 5 and 6 are optional: if building one throws NullPointerException, its field stays
		// null. The same failure for nodes 2, 3, 4 or 7 escapes the constructor.
		try {
			node5 = new SwitchNode(nodeStore.getNodeByAddress(this.getAddress().substring(0,this.getAddress().length()-1)+"5"), context);
		} catch (NullPointerException npe) {
			node5 = null;
		}

		try {
			node6 = new SwitchNode(nodeStore.getNodeByAddress(this.getAddress().substring(0,this.getAddress().length()-1)+"6"), context);
		} catch (NullPointerException npe) {
			node6 = null;
		}
		
		node7 = new SwitchNode(nodeStore.getNodeByAddress(this.getAddress().substring(0,this.getAddress().length()-1)+"7"), context);
	
	}
	
	public SwitchNode getNode2() {
		return this.node2;
	}
	
	public SwitchNode getNode3() {
		return this.node3;
	}
	
	/**
	 * May return null when the constructor's guard caught a failure; getNode5 may return null for
	 * the same reason.
	 */
	public SwitchNode getNode6() {
		return this.node6;
	}
	
	public SwitchNode getNode4() {
		return this.node4;
	}
	
	public SwitchNode getNode5() {
		return this.node5;
	}
	
	public SwitchNode getNode7() {
		return this.node7;
	}
	
	public SwitchNode getSelf() {
		return this;
	}

}
