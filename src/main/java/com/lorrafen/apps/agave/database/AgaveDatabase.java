/*
 * Defines the app's SQLite schema and keeps one shared helper for it. getInstance builds a single
 * AgaveDatabase on the application context, and the Android helper base calls onCreate for a new
 * file and onUpgrade when the stored schema version is below 51. onCreate builds every table and
 * view with "if not exists", so onUpgrade can drop only the objects whose layout changed and then
 * rerun onCreate to rebuild them, while the other tables keep their rows. The nested *Columns
 * classes hold the table and column names that the DDL and callers such as QueryFilters use, each
 * with a columns array for projections.
 */
package com.lorrafen.apps.agave.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.lorrafen.apps.agave.utils.AgavePrefs;
import com.lorrafen.apps.agaveshared.model.GroupInfo;

public class AgaveDatabase extends BaseDatabase {

    /**
     * Application context kept so that onUpgrade can write the isUpgrade preference.
     */
    private final Context context;

    /**
     * Scene membership table. The member_type default is GroupInfo.NODE_MEMBER_TYPE spliced into the DDL
     * as text, so that constant has to render as a plain integer literal or table creation fails.
     */
    private static final String MEMBERS_TABLE_SQL="create table if not exists "
            + MemberColumns.members_table +"(_id integer primary key autoincrement, " +
            MemberColumns.address + " text not null, " +
            MemberColumns.memberOf +" text not null," +
            MemberColumns.type + " integer not null default " +
            GroupInfo.NODE_MEMBER_TYPE +
            ",FOREIGN KEY("+ MemberColumns.address + ") REFERENCES " + NodeColumns.nodes_table+ "(" + NodeColumns.address + "),"+
            "FOREIGN KEY("+ MemberColumns.memberOf +") REFERENCES " + SceneColumns.scenes_table + "(" + SceneColumns.address + "));";

    /**
     * Created lazily by the first getInstance call and reused afterwards, so all callers share one
     * helper and the database it opens.
     */
    private static AgaveDatabase instance = null;

    /**
     * Later calls ignore the ctx passed in and return the instance built by the first call.
     */
    public static AgaveDatabase getInstance(Context ctx) {

        // Use the application context, which will ensure that you
        // don't accidentally leak an Activity's context.
        if (instance == null) {
            instance = new AgaveDatabase(ctx.getApplicationContext());
        }
        return instance;
    }


    /*
        Private constructor to prevent instantiation
     */
    private AgaveDatabase(Context context) {
        // Opens the file agave.db at schema version 51. Raising this number makes the base helper
        // call onUpgrade on existing installs, where the oldVersion checks decide what to drop. A
        // null factory selects the default cursor factory.
        super(context, "agave.db", null, 51);
        this.context = context;
    }

    /**
     * Builds all tables and views in one pass. Because every statement uses "if not exists", this
     * method also serves as the rebuild step after onUpgrade: tables that were not dropped are
     * skipped and keep their rows. Tables holding controller data have a location column that
     * references agave_urls(url_location), which ties each row to one saved controller. Where a
     * profile column exists, it defaults to 1.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // This also logs when onUpgrade reruns this method, because onUpgrade ends by calling
        // onCreate.
        Log.w(AgaveDatabase.class.getName(),
                "Installing databases" );

        //Create profile table
        db.execSQL("create table if not exists "
                + ProfileColumns.profiles_table+ "(_id integer primary key autoincrement, " +
                ProfileColumns.name + " text not null default 'Main',unique (" + ProfileColumns.name + "));");

        // Seeds the default profile. On a fresh table this row gets _id 1, which is the default
        // profile id in the urls, favorites, custom names and stats tables. The unique constraint
        // on the name makes INSERT OR IGNORE skip the row when onCreate reruns after an upgrade,
        // so reruns do not duplicate 'Main'.
        db.execSQL("INSERT OR IGNORE INTO "+ ProfileColumns.profiles_table+
                " (" +
                ProfileColumns.name +") VALUES ('Main');");

        //Create urls table
        db.execSQL("create table if not exists "
                + UrlColumns.urls_table+ "(_id integer primary key autoincrement, " +
                UrlColumns.address + " text not null," +
                UrlColumns.port + " text not null default 80,"+
                UrlColumns.ssl +" integer not null default 0,"+
                UrlColumns.location + " text not null default '0',"+
                UrlColumns.profile_id + " integer not null default 1);");

        //Create favorite table
        db.execSQL("create table if not exists "
                + FavoriteColumns.favorites_table+ "(_id integer primary key autoincrement, " +
                FavoriteColumns.address + " text not null," +
                FavoriteColumns.position +" integer not null default 99,"+
                FavoriteColumns.type +" integer not null default 0,"+
                FavoriteColumns.isy_location + " text not null REFERENCES "+ UrlColumns.urls_table + "("+UrlColumns.location +"),"+
                FavoriteColumns.profile_id + " integer not null default 1 REFERENCES "+ ProfileColumns.profiles_table + "(_id));");

        //Create node table
        db.execSQL("create table if not exists " + NodeColumns.nodes_table +
                "(_id integer primary key autoincrement, " +
                NodeColumns.name +" text not null," +
                NodeColumns.address + " text not null," +
                NodeColumns.type + " text," +
                NodeColumns.model + " text," +
                NodeColumns.family +" integer," +
                NodeColumns.elk_id +" text," +
                NodeColumns.flag +" text," +
                NodeColumns.folder +" text," +
                NodeColumns.primary +" text," +
                NodeColumns.enabled +" integer not null default 0," +
                NodeColumns.isy_location + " text not null REFERENCES "+ UrlColumns.urls_table + "("+UrlColumns.location +")," +
                "unique (" + NodeColumns.address + "," + NodeColumns.isy_location + "));" );

        //Create scene table
        db.execSQL("create table if not exists " + SceneColumns.scenes_table +
                "(_id integer primary key autoincrement, " +
                SceneColumns.name +" text not null," +
                SceneColumns.address + " text not null," +
                SceneColumns.elk_id +" text," +
                SceneColumns.group +" text," +
                SceneColumns.flag +" text," +
                SceneColumns.folder +" text," +
                SceneColumns.enabled +" integer not null default 0," +
                SceneColumns.isy_location + " text not null REFERENCES "+ UrlColumns.urls_table + "("+UrlColumns.location +")," +
                "unique (" + SceneColumns.address + "));" );

        // Created after the nodes and scenes tables, whose address columns its two foreign keys
        // name. The folder members view below gives each row a text _id by prefixing '1' to a node
        // id and '2' to a scene id, so node 7 becomes '17' and scene 7 becomes '27'. Nodes are
        // included only when their flag is '128' or their type starts with '2.57'. Scenes are
        // included whenever their folder is set, with type '0'. The view reads node_folder and
        // node_isy_location from agave_scenes because SceneColumns uses those names.
        db.execSQL(MEMBERS_TABLE_SQL);

        //Create folders table
        db.execSQL("create table if not exists "
                + FolderColumns.folder_table+ "(_id integer primary key autoincrement, " +
                FolderColumns.address + " text not null," +
                FolderColumns.name +" text not null,"+
                FolderColumns.flag +" integer not null default 0,"+
                FolderColumns.isy_location + " text not null REFERENCES "+ UrlColumns.urls_table + "("+UrlColumns.location +"), unique (" + FolderColumns.address + "," +
                FolderColumns.isy_location + "));" );

        //Create folder members VIEW
        db.execSQL("create view if not exists agave_folder_members as " +
                "select 1||_id as _id, node_addr as address,node_folder as folder, node_isy_location as location, _type as _type " +
                "from agave_nodes where node_folder is not null and (node_flag = \'128\' OR _type LIKE \'2.57%\') " +
                "union all  select 2||_id as _id, scene_addr as address,node_folder as folder, node_isy_location as location, \'0\' as _type " +
                "from agave_scenes where node_folder is not null");

        //Create properties table
        db.execSQL("create table if not exists "
                + PropertyColumns.properties_table+ "(_id integer primary key autoincrement, " +
                PropertyColumns.id + " text not null," +
                PropertyColumns.address +" text not null,"+
                PropertyColumns.value +" text not null,"+
                PropertyColumns.formatted +" text not null,"+
                PropertyColumns.uom +" text,"+
                PropertyColumns.prec +" integer not null default 0,"+
                "FOREIGN KEY("+ PropertyColumns.address + ") REFERENCES " + NodeColumns.nodes_table+ "(" + NodeColumns.address + "),"+
                "unique ('" + PropertyColumns.address +"','"+ PropertyColumns.id + "'));" );

        //Create custom names table
        db.execSQL("create table if not exists "
                + CustomNameColumns.customnames_table+ "(_id integer primary key autoincrement, " +
                CustomNameColumns.node_address + " text not null," +
                CustomNameColumns.node_name + " text not null," +
                CustomNameColumns.profile_id + " integer not null default 1 REFERENCES "+ ProfileColumns.profiles_table + "(_id));" );

        //Create program table
        db.execSQL("create table if not exists " + ProgramColumns.programs_table +
                "(_id integer primary key autoincrement, " +
                ProgramColumns.fid + " text not null," +
                ProgramColumns.name + " text not null," +
                ProgramColumns.parent_fid + " text not null," +
                ProgramColumns.status +" text not null default 'unknown'," +
                ProgramColumns.is_folder +" integer not null default 0," +
                ProgramColumns.enabled +" integer not null default 0," +
                ProgramColumns.run_at_startup +" integer not null default 0," +
                ProgramColumns.running +" text not null default 'idle'," +
                ProgramColumns.last_run_time +" text," +
                ProgramColumns.last_finish_time +" text," +
                ProgramColumns.next_run_time +" text, " +
                ProgramColumns.isy_location + " text not null REFERENCES "+ UrlColumns.urls_table + "("+UrlColumns.location +")," +
                "unique (" + ProgramColumns.fid + "," + ProgramColumns.isy_location + "));" );

        //Create variables table
        db.execSQL("create table if not exists " + VariableColumns.variables_table +
                "(_id integer primary key autoincrement, " +
                VariableColumns.var_id + " int not null, " +
                VariableColumns.var_name + " text not null default \'No Data\'," +
                VariableColumns.var_type + " int not null," +
                VariableColumns.var_init + " int not null default 0," +
                VariableColumns.var_value + " int not null default 0," +
                VariableColumns.var_prec + " int not null default 0,"+
                VariableColumns.var_timestamp +" text not null," +
                VariableColumns.var_isy_location + " text not null REFERENCES "+ UrlColumns.urls_table + "("+UrlColumns.location +")" + ");");



        //ELK Tables
        //=========================================================
        //Create Elk objects table
        db.execSQL("create table if not exists " + ElkObjColumns.elkobjects_table +
                "(_id integer primary key autoincrement, " +
                ElkObjColumns.id + " integer not null, " +
                ElkObjColumns.parent_id + " integer REFERENCES "+ ElkObjColumns.elkobjects_table + "("+ElkObjColumns.id+"), " +
                ElkObjColumns.name + " text not null, " +
                ElkObjColumns.location + " text not null REFERENCES "+ UrlColumns.urls_table + "("+UrlColumns.location +"), " +
                ElkObjColumns.alarm_def + " integer, " +
                ElkObjColumns.type + " integer not null, " +
                "unique (" + ElkObjColumns.id + "," + ElkObjColumns.location + "," + ElkObjColumns.type + "," + ElkObjColumns.parent_id + "));" );

        //Create ElkAreaStatus table
        db.execSQL("create table if not exists " + AreaStatusColumns.areastatus_table +
                "(_id integer primary key autoincrement, " +
                AreaStatusColumns.area_id + " integer REFERENCES "+ ElkObjColumns.elkobjects_table + "("+ElkObjColumns.id+"), " +
                AreaStatusColumns.location + " text not null REFERENCES "+ UrlColumns.urls_table + "("+UrlColumns.location +"), " +
                AreaStatusColumns.alarmstate + " integer not null, " +
                AreaStatusColumns.armedstate + " integer not null, " +
                AreaStatusColumns.armupstate + " integer not null, " +
                "unique (" + AreaStatusColumns.area_id + "," + AreaStatusColumns.location +  "));" );

        //Create ElkZoneStatus table
        db.execSQL("create table if not exists " + ZoneStatusColumns.zonestatus_table +
                "(_id integer primary key autoincrement, " +
                ZoneStatusColumns.zone_id + " integer REFERENCES "+ ElkObjColumns.elkobjects_table + "("+ElkObjColumns.id+"), " +
                ZoneStatusColumns.location + " text not null REFERENCES "+ UrlColumns.urls_table + "("+UrlColumns.location +"), " +
                ZoneStatusColumns.logicalstate + " integer not null, " +
                ZoneStatusColumns.phyicalstate + " integer not null, " +
                ZoneStatusColumns.voltagestate + " integer not null, " +
                ZoneStatusColumns.temperaturestate + " integer not null, " +
                "unique (" + ZoneStatusColumns.zone_id + "," + ZoneStatusColumns.location +  "));" );

        //Create ElkOutputStatus table
        db.execSQL("create table if not exists " + OutputColumns.outputstatus_table +
                "(_id integer primary key autoincrement, " +
                OutputColumns.output_id + " integer REFERENCES "+ ElkObjColumns.elkobjects_table + "("+ElkObjColumns.id+"), " +
                OutputColumns.location + " text not null REFERENCES "+ UrlColumns.urls_table + "("+UrlColumns.location +"), " +
                OutputColumns.status + " integer not null, " +
                "unique (" + OutputColumns.output_id + "," + OutputColumns.location +  "));" );

        //Create ElkFamilyMembers table
        db.execSQL("create table if not exists " + "agave_family_members" +
                "(_id integer primary key autoincrement, " +
                "member_name text not null," +
                "member_code text not null," +
                "member_active integer not null, " +
                "member_enabled integer not null );" );


        //create climate table
        db.execSQL("create table if not exists " + ClimateColumns.climate_table +
                "(_id integer primary key autoincrement, " +
                ClimateColumns.climate_id + " text not null, " +
                ClimateColumns.climate_value + " text not null," +
                ClimateColumns.climate_location + " text not null REFERENCES "+ UrlColumns.urls_table + "("+UrlColumns.location +")," +
                "unique (" + ClimateColumns.climate_id + "," + ClimateColumns.climate_location +  "));" );


        //Create combined view of nodes, scenes, programs, variables, weather and elk
        db.execSQL("create view if not exists "+ ViewAllColumns.viewall_table +" as select " +
                NodeColumns.name + " as name, " +
                NodeColumns.address + " as addr, " +
                NodeColumns.isy_location +" as location, 1 as type from " +
                NodeColumns.nodes_table + " union select " +
                SceneColumns.name + " as name, " +
                SceneColumns.address + " as addr, " +
                SceneColumns.isy_location + " as location, 2 as type from " +
                SceneColumns.scenes_table + " union select " +
                ProgramColumns.name + " as name, " +
                ProgramColumns.fid + " as addr ," +
                ProgramColumns.isy_location + " as location ,3 as type from " +
                ProgramColumns.programs_table + " union select " +
                VariableColumns.var_name + " as name, " +
                VariableColumns.var_type + "||'_'||"+VariableColumns.var_id + " as addr ," +
                VariableColumns.var_isy_location + " as location ,4 as type from " +
                VariableColumns.variables_table +
                " union select 'Weather' as name, 'weather1' as addr ," +
                "'0' as location ,5 as type "+
                " union select 'Elk' as name, 'elk' as addr ," +
                "'0' as location ,6 as type ");

        //Create stats table
        db.execSQL("create table if not exists "
                + StatsColumns.stats_table+ "(_id integer primary key autoincrement, " +
                StatsColumns.address + " text not null, " +
                StatsColumns.time + " datetime not null default current_timestamp," +
                StatsColumns.device_slot +" integer not null default 0, "+
                StatsColumns.isy_location + " text not null default '0',"+
                StatsColumns.profile_id + " integer not null default 1, "+
                "FOREIGN KEY("+ StatsColumns.address+ ") REFERENCES " + ViewAllColumns.viewall_table + "(" + ViewAllColumns.address + "));");

    }

    /**
     * Drops only the objects whose layout changed at each listed version, then calls onCreate so
     * that they come back with the current layout. The checks are independent ifs, so an old
     * install passes every check above its version. For example, oldVersion 46 keeps the nodes
     * table (46 is not below 43) but drops the variables table, the viewall view and the folder
     * members view, and onCreate then recreates those three.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.w(AgaveDatabase.class.getName(),
                "Upgrading database from version " + oldVersion + " to "
                        + newVersion );

        // The dropped nodes table's rows are lost, and onCreate recreates the table empty.
        if(oldVersion < 43)
            db.execSQL("drop table if exists "+ NodeColumns.nodes_table + ";");
        if(oldVersion < 45) {
            db.execSQL("drop view if exists "+ ViewAllColumns.viewall_table + ";");
        }
        if(oldVersion < 47) {
            // The variables table's rows are lost. The viewall view also reads this table, and
            // since any version below 47 is also below 50, that view is dropped and rebuilt too.
            db.execSQL("drop table if exists "+ VariableColumns.variables_table + ";");
        }
        // The viewall view is dropped at both 45 and 50. A version below 45 hits both checks, and
        // the second drop does nothing because of "if exists".
        if(oldVersion < 50) {
            db.execSQL("drop view if exists "+ ViewAllColumns.viewall_table + ";");
        }
        if (oldVersion < 51) {
            // Views hold no rows, so this only lets onCreate recreate agave_folder_members with
            // its current select.
            db.execSQL("drop view if exists agave_folder_members;");
        }
        // This must come after the drops: with "if not exists", running it first would keep the
        // old definitions.
        onCreate(db);
        // Records in preferences that an upgrade ran. It runs after onCreate, so the flag is set
        // only when the rebuild returned without throwing.
        AgavePrefs.setBoolean("isUpgrade", true, context);
    }


    /**
     * Names for agave_stats, which logs an address with a time, a slot, a location and a profile.
     * The timestamp defaults to SQLite's current_timestamp, which is UTC text in YYYY-MM-DD
     * HH:MM:SS form. Location defaults to '0' and profile to 1 when an insert omits them. Its
     * address foreign key names the addr column of agave_viewall.
     */
    public static final class StatsColumns {
        public static final String stats_table = "agave_stats";
        public static final String _id = "_id";
        public static final String address = "_address";
        public static final String time = "timestamp";
        public static final String device_slot = "_slot";
        public static final String isy_location = "location";
        public static final String profile_id = "profile";

        /**
         * These arrays follow DDL order, except ViewAllColumns, so positional cursor reads line up
         * with the table's declared columns.
         */
        public static final String[] columns = new String[] { _id, address, time, device_slot, isy_location, profile_id };
    }



    /**
     * Holds one value per climate node and location. Because (climate_node, climate_location) is
     * unique, a second plain insert for the same pair fails unless the caller uses a conflict
     * clause such as replace.
     */
    public static final class ClimateColumns {
        public static final String climate_table = "agave_climate";
        public static final String _id = "_id";
        public static final String climate_id = "climate_node";
        public static final String climate_value = "climate_value";
        public static final String climate_location = "climate_location";

        public static final String[] columns = new String[] { _id, climate_id, climate_value, climate_location };

    }



    //ELK TABLES
    public static final class OutputColumns {
        /**
         * One status row per output id and location, enforced by a unique pair. output_id
         * references obj_id in agave_elk_obj.
         */
        public static final String outputstatus_table = "agave_elk_output";
        public static final String _id = "_id";
        public static final String output_id = "output_id";
        public static final String location = "output_location";
        public static final String status = "output_status";

        public static final String[] columns = new String[] { _id, output_id, location, status };

    }

    /**
     * One row per zone id and location, with four not-null integer states, so every insert must
     * supply all four.
     */
    public static final class ZoneStatusColumns {
        public static final String zonestatus_table = "agave_elk_zonestatus";
        public static final String _id = "_id";
        public static final String zone_id = "zone_id";
        public static final String location = "zone_location";
        public static final String logicalstate = "zone_logicalstate";
        public static final String phyicalstate = "zone_phyicalstate";
        public static final String voltagestate = "zone_voltagestate";
        public static final String temperaturestate = "zone_temperaturestate";

        public static final String[] columns = new String[] { _id, zone_id, location, logicalstate, phyicalstate, voltagestate, temperaturestate };

    }

    /**
     * One row per area id and location, holding alarm, armed and arm-up states as not-null
     * integers that inserts must all supply.
     */
    public static final class AreaStatusColumns {
        public static final String areastatus_table = "agave_elk_areastatus";
        public static final String _id = "_id";
        public static final String area_id = "area_id";
        public static final String location = "area_location";
        public static final String alarmstate = "area_alarmstate";
        public static final String armedstate = "area_armedstate";
        public static final String armupstate = "area_armupstate";

        public static final String[] columns = new String[] { _id, area_id, location, alarmstate, armedstate, armupstate };

    }

    /**
     * Elk objects form a tree, since obj_parent references obj_id in this same table. The unique
     * key spans id, location, type and parent, so one obj_id may repeat with a different type or
     * parent. SQLite treats NULLs in a unique key as distinct, so rows with a null parent are not
     * deduplicated by this key.
     */
    public static final class ElkObjColumns {
        public static final String elkobjects_table = "agave_elk_obj";
        public static final String _id = "_id";
        public static final String id = "obj_id";
        public static final String parent_id = "obj_parent";
        public static final String name = "obj_name";
        public static final String location = "obj_location";
        public static final String alarm_def = "obj_alarmdef";
        public static final String type = "obj_type";

        public static final String[] columns = new String[] { _id, id, parent_id, name, location, alarm_def, type };

    }

    /**
     * Names for agave_viewall, a union of names and addresses across nodes (type 1), scenes (2),
     * programs (3) and variables (4). It also has one fixed Weather row (5, addr weather1) and one
     * Elk row (6, addr elk), both at location '0'. A variable's addr is var_type||'_'||var_id, so
     * type 2 with id 5 yields '2_5'. UNION rather than UNION ALL drops exact duplicate rows. This
     * columns array lists type before location, the reverse of the select.
     */
    public static final class ViewAllColumns {
        public static final String viewall_table = "agave_viewall";
        public static final String name = "name";
        public static final String address = "addr";
        public static final String type = "type";
        public static final String location = "location";

        public static final String[] columns = new String[] { name, address, type, location };
    }

    /**
     * var_id, var_type, var_init, var_value and var_prec are declared int. var_name defaults to
     * 'No Data', while var_timestamp has no default, so inserts must supply it. The DDL has no
     * unique key on this table.
     */
    public static final class VariableColumns {
        public static final String variables_table = "agave_variables";
        public static final String _id = "_id";
        public static final String var_id = "var_id";
        public static final String var_name = "var_name";
        public static final String var_type = "var_type";
        public static final String var_init = "var_init";
        public static final String var_value = "var_value";
        public static final String var_prec = "var_prec";
        public static final String var_timestamp = "var_timestamp";
        public static final String var_isy_location = "var_isy_location";

        public static final String[] columns = new String[] { _id,
                var_id, var_name, var_type, var_init, var_value, var_prec , var_timestamp, var_isy_location };

    }

    /**
     * fid plus isy_location is unique, so each program or program folder appears once per
     * controller. parent_id holds the parent's fid as text, and status and running default to
     * 'unknown' and 'idle'.
     */
    public static final class ProgramColumns {
        public static final String programs_table = "agave_programs";
        public static final String _id = "_id";
        public static final String fid = "fid";
        public static final String name = "name";
        public static final String parent_fid = "parent_id";
        public static final String status = "status";
        public static final String is_folder = "is_folder";
        public static final String enabled = "enabled";
        public static final String run_at_startup = "runatstartup";
        public static final String running = "running";
        public static final String last_run_time = "last_runtime";
        public static final String last_finish_time = "last_finishtime";
        public static final String next_run_time = "next_runtime";
        public static final String isy_location = "isy_location";

        public static final String[] columns = new String[] { _id,
                fid, name, parent_fid, status, is_folder, enabled , run_at_startup, running,
                last_run_time, last_finish_time, next_run_time, isy_location };

    }

    /**
     * Maps a node address to a display name per profile. node_profile defaults to 1 and references
     * agave_profiles(_id), and the table has no unique key.
     */
    public static final class CustomNameColumns {
        public static final String customnames_table = "agave_customnames";
        public static final String _id = "_id";
        public static final String node_address = "node_address";
        public static final String node_name = "node_name";
        public static final String profile_id = "node_profile";

        public static final String[] columns = new String[] { _id, node_address, node_name, profile_id };

    }


    /**
     * fav_order defaults to 99 and _type to 0. The type column shares the name _type with
     * NodeColumns.type, so a query joining the two tables must qualify it.
     */
    public static final class FavoriteColumns {
        public static final String favorites_table = "agave_favorites";
        public static final String _id = "_id";
        public static final String address = "fav_address";
        public static final String position = "fav_order";
        public static final String type = "_type";
        public static final String isy_location = "fav_location";
        public static final String profile_id = "fav_profile";

        public static final String[] columns = new String[] { _id,
                address, position, type, isy_location , profile_id };

    }

    /**
     * Each row links a member address in agave_nodes to a scene address in agave_scenes. The table
     * is built from MEMBERS_TABLE_SQL.
     */
    public static final class MemberColumns {
        public static final String members_table = "agave_members";

        public static final String _id = "_id";
        public static final String address = "member_address";
        public static final String memberOf = "member_of";
        public static final String type = "member_type";

        public static final String[] columns = new String[] { _id,
                address, memberOf, type };

    }

    /**
     * After name, address and elk id, the scene columns reuse node_ names (node_group, node_flag,
     * node_folder, node_enabled, node_isy_location), and the folder members view relies on that.
     * Scene addresses are unique on their own, whereas nodes are unique per address and location.
     */
    public static final class SceneColumns {
        public static final String scenes_table = "agave_scenes";

        public static final String _id = "_id";
        public static final String name = "scene_name";
        public static final String address = "scene_addr";
        public static final String elk_id = "scene_elkid";
        public static final String group = "node_group";
        public static final String flag = "node_flag";
        public static final String folder = "node_folder";
        public static final String enabled = "node_enabled";
        public static final String isy_location = "node_isy_location";

        public static final String[] columns = new String[] { _id,
                name, address, elk_id, group, flag, folder, enabled, isy_location };
    }


    /**
     * One row per node address and property id, both text. Value and formatted are required, uom
     * may be null and prec defaults to 0. node_address references agave_nodes(node_addr).
     */
    public static final class PropertyColumns {
        public static final String properties_table = "agave_properties";
        public static final String _id = "_id";
        public static final String id = "prop_id";
        public static final String address = "node_address";
        public static final String value = "prop_value";
        public static final String formatted = "prop_formatted";
        public static final String uom = "prop_uom";
        public static final String prec = "prop_prec";

        public static final String[] columns = new String[] { _id, id, address, value, formatted, uom, prec };



    }

    /**
     * Nodes are unique by address plus location, so the same address can appear once under each
     * location. Type is stored as text, which lets the folder members view match it with LIKE
     * '2.57%', and enabled defaults to 0.
     */
    public static final class NodeColumns {
        public static final String nodes_table = "agave_nodes";
        public static final String _id = "_id";
        public static final String name = "node_name";
        public static final String address = "node_addr";
        public static final String type = "_type";
        public static final String model = "_node_model";
        public static final String family = "node_family";
        public static final String elk_id = "node_elkid";
        public static final String flag = "node_flag";
        public static final String folder = "node_folder";
        public static final String primary = "node_primary";
        public static final String enabled = "node_enabled";
        public static final String isy_location = "node_isy_location";

        public static final String[] columns = new String[] { _id,
                name, address, type, model, family, elk_id, flag, folder, primary, enabled, isy_location };
    }


    /**
     * Names for the agave_folder_members view built in onCreate. There is no table-name constant,
     * so queries use that literal name. _id here is text built as '1'||node id or '2'||scene id,
     * not an integer key.
     */
    public static final class FolderMemberColumns {
        public static final String _id = "_id";
        public static final String folder = "folder";
        public static final String address = "address";
        public static final String location = "location";
        public static final String type = "_type";

        public static final String[] columns = new String[] { _id, address, folder, location, type };

    }


    /**
     * Folder addresses are unique per location, and folder_flag defaults to 0.
     */
    public static final class FolderColumns {
        public static final String folder_table = "agave_folders";
        public static final String _id = "_id";
        public static final String address = "folder_address";
        public static final String name = "folder_name";
        public static final String flag = "folder_flag";
        public static final String isy_location = "folder_location";

        public static final String[] columns = new String[] { _id,
                address, name, flag, isy_location };
    }
    /**
     * Saved controller endpoints. url_location is what most other tables reference through their
     * location column, and it defaults to '0', the location the Weather and Elk rows in
     * agave_viewall use. Port is text defaulting to 80, ssl is an integer defaulting to 0, and
     * url_profile defaults to 1.
     */
    public static final class UrlColumns {
        public static final String urls_table = "agave_urls";
        public static final String _id = "_id";
        public static final String address = "url_address";
        public static final String port = "url_port";
        public static final String ssl = "url_ssl";
        public static final String location = "url_location";
        public static final String profile_id = "url_profile";

        public static final String[] columns = new String[] { _id,
                address, port, ssl, location, profile_id };
    }

    /**
     * profile_name is unique and defaults to 'Main', and onCreate seeds that row.
     */
    public static final class ProfileColumns {
        public static final String profiles_table = "agave_profiles";
        public static final String _id = "_id";
        public static final String name = "profile_name";

        public static final String[] columns = new String[] { _id,
                name };
    }
}
