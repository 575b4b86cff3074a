/*
 * Describes one panel object (number, name, optional display name, zone type, partition, object
 * type) with plain accessors. The copy constructor goes through the getters, and toElkKey() builds
 * a string key from object type and number.
 */
package com.lorrafen.apps.agaveshared.model.data.elk;

public class Zone {

	public Zone() {}

	public Zone( Zone z ) {
		this.setNumber( z.getNumber() );
		this.setName( z.getName() );
		this.setZoneType( z.getZoneType() );
		this.setPartition( z.getPartition() );
		this.setObjectType(z.getObjectType() );
		// getDisplayName() falls back to the name, so copying a zone without a display name gives
		// the copy an explicit display name equal to the source's name.
		this.setDisplayName( z.getDisplayName() );
	}

	public String getName()	{
		return name;
	}

	public void setName( String name )	{
		this.name = name;
	}

	public String getDisplayName()	{
		// A null display name is never returned while a name is set; the name is used instead.
		if( displayName == null )
			return this.getName();
		else
			return displayName;
	}

	public void setDisplayName( String name)	{ displayName = name; }

	public int getNumber()	{
		return number;
	}

	public void setNumber( int number )	{
		this.number = number;
	}

    public ZoneType getZoneType() {
        return zoneType;
    }
    public void setZoneType( ZoneType zoneType ) {
        this.zoneType = zoneType;
    }
	@SuppressWarnings("unused")
	public int getZoneTypeOrdinal() {
		// Returns -1 when no zone type is set; otherwise the position in ZoneType, e.g.
		// BURGLAR_ENTRY_EXIT_1 gives 1.
		if( null != this.zoneType )
		return this.zoneType.ordinal();
		else return -1;
	}

	public int getPartition()	{
		return partition;
	}

	public void setPartition( int partition )	{
		this.partition = partition;
	}

    public ElkObjectType getObjectType()     {
        return this.objectType;
    }

    public void setObjectType( ElkObjectType objectType ) {
        this.objectType = objectType;
    }

	public int getObjectTypeOrdinal()     {
		// Requires objectType to be set, since ordinal() is called on it directly.
		return this.objectType.ordinal();
	}

	/**
	 * Uses the enum constant name, e.g. ELK_ZONE with number 5 gives "elk_ELK_ZONE_5"; an unset
	 * type yields "elk_null_5".
	 */
	public String toElkKey(){ return "elk_" + this.objectType + "_" + this.number; }

	private int number;
	private String name;
	private String displayName;
    private ZoneType zoneType;
	private int partition;
	private ElkObjectType objectType;
}
