/*
 * Stores named device settings as packed bit fields in a 64-byte buffer and reads them back, using
 * one layout table per format version that gives each name a bit offset, width, scale k, offset
 * shift, default and value type. The constructor builds the tables for versions 1 and 2 and leaves
 * the buffer zeroed, which isEmpty treats as "no data", so getters answer with defaults from the
 * layout of the static ver. load copies a received blob in, or writes the defaults of ver when the
 * blob's first byte is blank. The put methods encode values through
 * BitManipulations.writeIntToBitArr, and serialize hands out a copy. The layout is picked from
 * byte 0 of the buffer, so load or resetToDefault must run before any put that takes no explicit
 * version.
 */
package ru.synotor.mobile.settings;

import java.util.Arrays;
import java.util.Hashtable;

import ru.synotor.mobile.utils.BitManipulations;
import ru.synotor.mobile.utils.Formatting;

/**
 * Keeps each value only as bits in settingsData and keeps no decoded copies, so every read and
 * write goes back through a MetadataItem of the layout that byte 0 (or ver, when empty) selects.
 */
public class SettingsHolder {
    /**
     * Names the layout used when the buffer is empty and by resetToDefault, and is the highest
     * version byte load accepts; it must match a key in metadata. Here it is 2.
     */
    public static byte ver = 2;
    /**
     * The buffer is 64 bytes, which is 512 bits. The version 2 layout ends at bit 387, so new
     * fields can be added from bit 388 up to bit 511 without growing the array.
     */
    public byte[] settingsData = new byte[64];
    /**
     * Maps a version byte to that version's field list. Lookups autobox settingsData[0] or ver to
     * Byte, so keys must be put as (byte) values to match.
     */
    public Hashtable<Byte, MetadataItem[]> metadata = new Hashtable<>();

    /**
     * Selects how a raw field is turned into a value. T_INT is cast to int (truncated), T_DOUBLE
     * goes through Formatting.round with 1 as its second argument, and T_BOOL is true for any
     * nonzero result.
     */
    public enum Item_type {
        T_INT,
        T_DOUBLE,
        T_BOOL
    }

    /**
     * Describes one field. It is a non-static inner class, so each instance needs an enclosing
     * SettingsHolder, which is why the tables are built inside the constructor. The chained
     * setters let each table row be a single expression.
     */
    public class MetadataItem {
        public String name = "";
        /**
         * Starts at -1, meaning "not set". Every row in the shown tables overrides it and size,
         * and the bit reads and writes use both as given.
         */
        public int bitIndex = -1;
        public int size = -1;
        /**
         * Scale step. A value is stored as the raw integer (value - shift) / k and read back as
         * raw * k + shift. For example, k 0.1 with shift 0 turns 8.0 into raw 80 and back.
         */
        public double k = 1;
        /**
         * Offset added after scaling. It lets an unsigned raw field hold negative values: with
         * shift -50, raw 0 reads as -50.
         */
        public double shift = 0;
        /**
         * Kept as a double for every type. getInt and resetToDefault cast it to int, and the bool
         * paths test it for nonzero.
         */
        public double defVal = 0;
        public Item_type type = Item_type.T_DOUBLE;

        /**
         * Each setter stores one field and returns the same item, so calls can be chained in any
         * order when a table row is built.
         */
        public MetadataItem setBitIndex(int bitIndex) {
            this.bitIndex = bitIndex;
            return this;
        }

        public MetadataItem setDefVal(double defVal) {
            this.defVal = defVal;
            return this;
        }

        public MetadataItem setK(double k) {
            this.k = k;
            return this;
        }

        public MetadataItem setName(String name) {
            this.name = name;
            return this;
        }

        public MetadataItem setShift(double shift) {
            this.shift = shift;
            return this;
        }

        public MetadataItem setSize(int size) {
            this.size = size;
            return this;
        }

        public MetadataItem setType(Item_type type) {
            this.type = type;
            return this;
        }
    }

    /**
     * Builds the version 1 and version 2 field tables, then zeroes the buffer. A new holder
     * therefore reports isEmpty until load or resetToDefault gives byte 0 a version.
     */
    public SettingsHolder() {
        // Version 1 layout. Fields are packed back to back from bit 0 through bit 375, with no
        // gaps or overlaps: 376 bits, or 47 bytes. Worked range for the 10-bit min/max fields with
        // k 0.1 and shift -50: raw 0..1023 maps to -50.0..52.3, and the default -3 is stored as
        // raw (-3 + 50) / 0.1 = 470. The 10-bit dopusk and batv_min fields, with shift 0, span
        // 0.0..102.3. The 8-bit afzt_max spans 0..255, and each 2-bit mode spans 0..3.
        metadata.put((byte) 1, new MetadataItem[]{
                new MetadataItem().setName("ver").setBitIndex(0).setSize(8).setK(1).setShift(0).setDefVal(1).setType(Item_type.T_INT),
                new MetadataItem().setName("settings_afzt_max").setBitIndex(8).setSize(8).setK(1).setShift(0).setDefVal(110).setType(Item_type.T_DOUBLE),
                new MetadataItem().setName("settings_batv_min").setBitIndex(16).setSize(10).setK(0.1).setShift(0).setDefVal(8).setType(Item_type.T_DOUBLE),
                new MetadataItem().setName("settings_tempcontrol_section1mode").setBitIndex(26).setSize(2).setK(1).setShift(0).setDefVal(0).setType(Item_type.T_INT),
                new MetadataItem().setName("settings_tempcontrol_section2mode").setBitIndex(28).setSize(2).setK(1).setShift(0).setDefVal(0).setType(Item_type.T_INT),
                new MetadataItem().setName("settings_tempcontrol_section3mode").setBitIndex(30).setSize(2).setK(1).setShift(0).setDefVal(0).setType(Item_type.T_INT),
                new MetadataItem().setName("settings_no_connect_is_problem_enable").setBitIndex(32).setSize(1).setK(1).setShift(0).setDefVal(0).setType(Item_type.T_BOOL),
                new MetadataItem().setName("settings_dr_signal_enable").setBitIndex(33).setSize(1).setK(1).setShift(0).setDefVal(0).setType(Item_type.T_BOOL),
                new MetadataItem().setName("settings_tempcontrol_section1dopusk").setBitIndex(34).setSize(10).setK(0.1).setShift(0).setDefVal(3).setType(Item_type.T_DOUBLE),
                new MetadataItem().setName("settings_tempcontrol_section2dopusk").setBitIndex(44).setSize(10).setK(0.1).setShift(0).setDefVal(3).setType(Item_type.T_DOUBLE),
                new MetadataItem().setName("settings_tempcontrol_section3dopusk").setBitIndex(54).setSize(10).setK(0.1).setShift(0).setDefVal(3).setType(Item_type.T_DOUBLE),
                new MetadataItem().setName("settings_tempcontrol_section1min").setBitIndex(64).setSize(10).setK(0.1).setShift(-50).setDefVal(-3).setType(Item_type.T_DOUBLE),
                new MetadataItem().setName("settings_tempcontrol_section2min").setBitIndex(74).setSize(10).setK(0.1).setShift(-50).setDefVal(-3).setType(Item_type.T_DOUBLE),
                new MetadataItem().setName("settings_tempcontrol_section3min").setBitIndex(84).setSize(10).setK(0.1).setShift(-50).setDefVal(-3).setType(Item_type.T_DOUBLE),
                new MetadataItem().setName("settings_tempcontrol_section1max").setBitIndex(94).setSize(10).setK(0.1).setShift(-50).setDefVal(3).setType(Item_type.T_DOUBLE),
                new MetadataItem().setName("settings_tempcontrol_section2max").setBitIndex(104).setSize(10).setK(0.1).setShift(-50).setDefVal(3).setType(Item_type.T_DOUBLE),
                new MetadataItem().setName("settings_tempcontrol_section3max").setBitIndex(114).setSize(10).setK(0.1).setShift(-50).setDefVal(3).setType(Item_type.T_DOUBLE),
                new MetadataItem().setName("settings_senscontrol1mode").setBitIndex(124).setSize(2).setK(1).setShift(0).setDefVal(0).setType(Item_type.T_INT),
                new MetadataItem().setName("settings_senscontrol2mode").setBitIndex(126).setSize(2).setK(1).setShift(0).setDefVal(0).setType(Item_type.T_INT),
                new MetadataItem().setName("settings_senscontrol3mode").setBitIndex(128).setSize(2).setK(1).setShift(0).setDefVal(0).setType(Item_type.T_INT),
                new MetadataItem().setName("settings_senscontrol4mode").setBitIndex(130).setSize(2).setK(1).setShift(0).setDefVal(0).setType(Item_type.T_INT),
                new MetadataItem().setName("settings_senscontrol5mode").setBitIndex(132).setSize(2).setK(1).setShift(0).setDefVal(0).setType(Item_type.T_INT),
                new MetadataItem().setName("settings_senscontrol6mode").setBitIndex(134).setSize(2).setK(1).setShift(0).setDefVal(0).setType(Item_type.T_INT),
                new MetadataItem().setName("settings_senscontrol1dopusk").setBitIndex(136).setSize(10).setK(0.1).setShift(0).setDefVal(3).setType(Item_type.T_DOUBLE),
                new MetadataItem().setName("settings_senscontrol2dopusk").setBitIndex(146).setSize(10).setK(0.1).setShift(0).setDefVal(3).setType(Item_type.T_DOUBLE),
                new MetadataItem().setName("settings_senscontrol3dopusk").setBitIndex(156).setSize(10).setK(0.1).setShift(0).setDefVal(3).setType(Item_type.T_DOUBLE),
                new MetadataItem().setName("settings_senscontrol4dopusk").setBitIndex(166).setSize(10).setK(0.1).setShift(0).setDefVal(3).setType(Item_type.T_DOUBLE),
                new MetadataItem().setName("settings_senscontrol5dopusk").setBitIndex(176).setSize(10).setK(0.1).setShift(0).setDefVal(3).setType(Item_type.T_DOUBLE),
                new MetadataItem().setName("settings_senscontrol6dopusk").setBitIndex(186).setSize(10).setK(0.1).setShift(0).setDefVal(3).setType(Item_type.T_DOUBLE),
                new MetadataItem().setName("settings_senscontrol1min").setBitIndex(196).setSize(10).setK(0.1).setShift(-50).setDefVal(-3).setType(Item_type.T_DOUBLE),
                new MetadataItem().setName("settings_senscontrol2min").setBitIndex(206).setSize(10).setK(0.1).setShift(-50).setDefVal(-3).setType(Item_type.T_DOUBLE),
                new MetadataItem().setName("settings_senscontrol3min").setBitIndex(216).setSize(10).setK(0.1).setShift(-50).setDefVal(-3).setType(Item_type.T_DOUBLE),
                new MetadataItem().setName("settings_senscontrol4min").setBitIndex(226).setSize(10).setK(0.1).setShift(-50).setDefVal(-3).setType(Item_type.T_DOUBLE),
                new MetadataItem().setName("settings_senscontrol5min").setBitIndex(236).setSize(10).setK(0.1).setShift(-50).setDefVal(-3).setType(Item_type.T_DOUBLE),
                new MetadataItem().setName("settings_senscontrol6min").setBitIndex(246).setSize(10).setK(0.1).setShift(-50).setDefVal(-3).setType(Item_type.T_DOUBLE),
                new MetadataItem().setName("settings_senscontrol1max").setBitIndex(256).setSize(10).setK(0.1).setShift(-50).setDefVal(3).setType(Item_type.T_DOUBLE),
                new MetadataItem().setName("settings_senscontrol2max").setBitIndex(266).setSize(10).setK(0.1).setShift(-50).setDefVal(3).setType(Item_type.T_DOUBLE),
                new MetadataItem().setName("settings_senscontrol3max").setBitIndex(276).setSize(10).setK(0.1).setShift(-50).setDefVal(3).setType(Item_type.T_DOUBLE),
                new MetadataItem().setName("settings_senscontrol4max").setBitIndex(286).setSize(10).setK(0.1).setShift(-50).setDefVal(3).setType(Item_type.T_DOUBLE),
                new MetadataItem().setName("settings_senscontrol5max").setBitIndex(296).setSize(10).setK(0.1).setShift(-50).setDefVal(3).setType(Item_type.T_DOUBLE),
                new MetadataItem().setName("settings_senscontrol6max").setBitIndex(306).setSize(10).setK(0.1).setShift(-50).setDefVal(3).setType(Item_type.T_DOUBLE),
                new MetadataItem().setName("settings_no_connect_enable").setBitIndex(316).setSize(1).setK(1).setShift(0).setDefVal(1).setType(Item_type.T_BOOL),
                new MetadataItem().setName("settings_actuality_enable").setBitIndex(317).setSize(1).setK(1).setShift(0).setDefVal(1).setType(Item_type.T_BOOL),
                new MetadataItem().setName("settings_reftype_enable").setBitIndex(318).setSize(1).setK(1).setShift(0).setDefVal(1).setType(Item_type.T_BOOL),
                new MetadataItem().setName("settings_vrn_enable").setBitIndex(319).setSize(1).setK(1).setShift(0).setDefVal(1).setType(Item_type.T_BOOL),
                new MetadataItem().setName("settings_alcount_enable").setBitIndex(320).setSize(1).setK(1).setShift(0).setDefVal(1).setType(Item_type.T_BOOL),
                new MetadataItem().setName("settings_al1_enable").setBitIndex(321).setSize(1).setK(1).setShift(0).setDefVal(1).setType(Item_type.T_BOOL),
                new MetadataItem().setName("settings_al2_enable").setBitIndex(322).setSize(1).setK(1).setShift(0).setDefVal(1).setType(Item_type.T_BOOL),
                new MetadataItem().setName("settings_al3_enable").setBitIndex(323).setSize(1).setK(1).setShift(0).setDefVal(1).setType(Item_type.T_BOOL),
                new MetadataItem().setName("settings_al4_enable").setBitIndex(324).setSize(1).setK(1).setShift(0).setDefVal(1).setType(Item_type.T_BOOL),
                new MetadataItem().setName("settings_al5_enable").setBitIndex(325).setSize(1).setK(1).setShift(0).setDefVal(1).setType(Item_type.T_BOOL),
                new MetadataItem().setName("settings_al6_enable").setBitIndex(326).setSize(1).setK(1).setShift(0).setDefVal(1).setType(Item_type.T_BOOL),
                new MetadataItem().setName("settings_mt_enable").setBitIndex(327).setSize(1).setK(1).setShift(0).setDefVal(1).setType(Item_type.T_BOOL),
                new MetadataItem().setName("settings_sp_enable").setBitIndex(328).setSize(1).setK(1).setShift(0).setDefVal(1).setType(Item_type.T_BOOL),
                new MetadataItem().setName("settings_t2_enable").setBitIndex(329).setSize(1).setK(1).setShift(0).setDefVal(1).setType(Item_type.T_BOOL),
                new MetadataItem().setName("settings_sp2_enable").setBitIndex(330).setSize(1).setK(1).setShift(0).setDefVal(1).setType(Item_type.T_BOOL),
                new MetadataItem().setName("settings_t3_enable").setBitIndex(331).setSize(1).setK(1).setShift(0).setDefVal(1).setType(Item_type.T_BOOL),
                new MetadataItem().setName("settings_sp3_enable").setBitIndex(332).setSize(1).setK(1).setShift(0).setDefVal(1).setType(Item_type.T_BOOL),
                new MetadataItem().setName("settings_dr_enable").setBitIndex(333).setSize(1).setK(1).setShift(0).setDefVal(1).setType(Item_type.T_BOOL),
                new MetadataItem().setName("settings_afzt_enable").setBitIndex(334).setSize(1).setK(1).setShift(0).setDefVal(1).setType(Item_type.T_BOOL),
                new MetadataItem().setName("settings_rpm_enable").setBitIndex(335).setSize(1).setK(1).setShift(0).setDefVal(1).setType(Item_type.T_BOOL),
                new MetadataItem().setName("settings_conf_enable").setBitIndex(336).setSize(1).setK(1).setShift(0).setDefVal(1).setType(Item_type.T_BOOL),
                new MetadataItem().setName("settings_conf2_enable").setBitIndex(337).setSize(1).setK(1).setShift(0).setDefVal(1).setType(Item_type.T_BOOL),
                new MetadataItem().setName("settings_conf3_enable").setBitIndex(338).setSize(1).setK(1).setShift(0).setDefVal(1).setType(Item_type.T_BOOL),
                new MetadataItem().setName("settings_state_enable").setBitIndex(339).setSize(1).setK(1).setShift(0).setDefVal(1).setType(Item_type.T_BOOL),
                new MetadataItem().setName("settings_state2_enable").setBitIndex(340).setSize(1).setK(1).setShift(0).setDefVal(1).setType(Item_type.T_BOOL),
                new MetadataItem().setName("settings_state3_enable").setBitIndex(341).setSize(1).setK(1).setShift(0).setDefVal(1).setType(Item_type.T_BOOL),
                new MetadataItem().setName("settings_batv_enable").setBitIndex(342).setSize(1).setK(1).setShift(0).setDefVal(1).setType(Item_type.T_BOOL),
                new MetadataItem().setName("settings_bata_enable").setBitIndex(343).setSize(1).setK(1).setShift(0).setDefVal(1).setType(Item_type.T_BOOL),
                new MetadataItem().setName("settings_ambt_enable").setBitIndex(344).setSize(1).setK(1).setShift(0).setDefVal(1).setType(Item_type.T_BOOL),
                new MetadataItem().setName("settings_hm_enable").setBitIndex(345).setSize(1).setK(1).setShift(0).setDefVal(1).setType(Item_type.T_BOOL),
                new MetadataItem().setName("settings_hme_enable").setBitIndex(346).setSize(1).setK(1).setShift(0).setDefVal(1).setType(Item_type.T_BOOL),
                new MetadataItem().setName("settings_hmt_enable").setBitIndex(347).setSize(1).setK(1).setShift(0).setDefVal(1).setType(Item_type.T_BOOL),
                new MetadataItem().setName("settings_trsn_enable").setBitIndex(348).setSize(1).setK(1).setShift(0).setDefVal(1).setType(Item_type.T_BOOL),
                new MetadataItem().setName("settings_refsn_enable").setBitIndex(349).setSize(1).setK(1).setShift(0).setDefVal(1).setType(Item_type.T_BOOL),
                new MetadataItem().setName("settings_sn_enable").setBitIndex(350).setSize(1).setK(1).setShift(0).setDefVal(1).setType(Item_type.T_BOOL),
                new MetadataItem().setName("settings_ver_enable").setBitIndex(351).setSize(1).setK(1).setShift(0).setDefVal(1).setType(Item_type.T_BOOL),
                new MetadataItem().setName("settings_in1_enable").setBitIndex(352).setSize(1).setK(1).setShift(0).setDefVal(1).setType(Item_type.T_BOOL),
                new MetadataItem().setName("settings_in2_enable").setBitIndex(353).setSize(1).setK(1).setShift(0).setDefVal(1).setType(Item_type.T_BOOL),
                new MetadataItem().setName("settings_adc1_enable").setBitIndex(354).setSize(1).setK(1).setShift(0).setDefVal(1).setType(Item_type.T_BOOL),
                new MetadataItem().setName("settings_adc2_enable").setBitIndex(355).setSize(1).setK(1).setShift(0).setDefVal(1).setType(Item_type.T_BOOL),
                new MetadataItem().setName("settings_adc3_enable").setBitIndex(356).setSize(1).setK(1).setShift(0).setDefVal(1).setType(Item_type.T_BOOL),
                new MetadataItem().setName("settings_adc4_enable").setBitIndex(357).setSize(1).setK(1).setShift(0).setDefVal(1).setType(Item_type.T_BOOL),
                new MetadataItem().setName("settings_adc5_enable").setBitIndex(358).setSize(1).setK(1).setShift(0).setDefVal(1).setType(Item_type.T_BOOL),
                new MetadataItem().setName("settings_adc6_enable").setBitIndex(359).setSize(1).setK(1).setShift(0).setDefVal(1).setType(Item_type.T_BOOL),
                new MetadataItem().setName("settings_hs_enable").setBitIndex(360).setSize(1).setK(1).setShift(0).setDefVal(1).setType(Item_type.T_BOOL),
                new MetadataItem().setName("settings_mver_enable").setBitIndex(361).setSize(1).setK(1).setShift(0).setDefVal(1).setType(Item_type.T_BOOL),
                new MetadataItem().setName("settings_time_enable").setBitIndex(362).setSize(1).setK(1).setShift(0).setDefVal(1).setType(Item_type.T_BOOL),
                new MetadataItem().setName("settings_uptime_enable").setBitIndex(363).setSize(1).setK(1).setShift(0).setDefVal(1).setType(Item_type.T_BOOL),
                new MetadataItem().setName("settings_lic_enable").setBitIndex(364).setSize(1).setK(1).setShift(0).setDefVal(1).setType(Item_type.T_BOOL),
                new MetadataItem().setName("settings_disconnect_is_problem_enable").setBitIndex(365).setSize(1).setK(1).setShift(0).setDefVal(0).setType(Item_type.T_BOOL),
                new MetadataItem().setName("settings_devtype_enable").setBitIndex(366).setSize(1).setK(1).setShift(0).setDefVal(1).setType(Item_type.T_BOOL),
                new MetadataItem().setName("settings_where_hold").setBitIndex(367).setSize(1).setK(1).setShift(0).setDefVal(0).setType(Item_type.T_INT),
                new MetadataItem().setName("settings_warning_delay").setBitIndex(368).setSize(8).setK(1).setShift(0).setDefVal(0).setType(Item_type.T_INT),
        });

        // Version 2 layout. Through bit 375 it repeats version 1's offsets, widths, scales and
        // defaults, except that the ver entry defaults to 2. It then appends one-bit flags at bits
        // 376..387, so it spans 388 bits and touches 49 bytes of the buffer. A buffer loaded as
        // version 1 has no entries for the appended names, and lookups of those names fail with
        // "not found".
        metadata.put((byte) 2, new MetadataItem[]{
                new MetadataItem().setName("ver").setBitIndex(0).setSize(8).setK(1).setShift(0).setDefVal(2).setType(Item_type.T_INT),                    //1 -Bytes
                new MetadataItem().setName("settings_afzt_max").setBitIndex(8).setSize(8).setK(1).setShift(0).setDefVal(110).setType(Item_type.T_DOUBLE),                  //1  и 2
                new MetadataItem().setName("settings_batv_min").setBitIndex(16).setSize(10).setK(0.1).setShift(0).setDefVal(8).setType(Item_type.T_DOUBLE),                                   //1  и 2
                new MetadataItem().setName("settings_tempcontrol_section1mode").setBitIndex(26).setSize(2).setK(1).setShift(0).setDefVal(0).setType(Item_type.T_INT),                    //1  и 2
                new MetadataItem().setName("settings_tempcontrol_section2mode").setBitIndex(28).setSize(2).setK(1).setShift(0).setDefVal(0).setType(Item_type.T_INT),                    //1  и 2
                new MetadataItem().setName("settings_tempcontrol_section3mode").setBitIndex(30).setSize(2).setK(1).setShift(0).setDefVal(0).setType(Item_type.T_INT),                    //1  и 2
                new MetadataItem().setName("settings_no_connect_is_problem_enable").setBitIndex(32).setSize(1).setK(1).setShift(0).setDefVal(0).setType(Item_type.T_BOOL),            //1  и 2
                new MetadataItem().setName("settings_dr_signal_enable").setBitIndex(33).setSize(1).setK(1).setShift(0).setDefVal(0).setType(Item_type.T_BOOL),                       //1  и 2
                new MetadataItem().setName("settings_tempcontrol_section1dopusk").setBitIndex(34).setSize(10).setK(0.1).setShift(0).setDefVal(3).setType(Item_type.T_DOUBLE),            //1  и 2
                new MetadataItem().setName("settings_tempcontrol_section2dopusk").setBitIndex(44).setSize(10).setK(0.1).setShift(0).setDefVal(3).setType(Item_type.T_DOUBLE),            //1  и 2
                new MetadataItem().setName("settings_tempcontrol_section3dopusk").setBitIndex(54).setSize(10).setK(0.1).setShift(0).setDefVal(3).setType(Item_type.T_DOUBLE),            //1  и 2
                new MetadataItem().setName("settings_tempcontrol_section1min").setBitIndex(64).setSize(10).setK(0.1).setShift(-50).setDefVal(-3).setType(Item_type.T_DOUBLE),               //1  и 2
                new MetadataItem().setName("settings_tempcontrol_section2min").setBitIndex(74).setSize(10).setK(0.1).setShift(-50).setDefVal(-3).setType(Item_type.T_DOUBLE),               //1  и 2
                new MetadataItem().setName("settings_tempcontrol_section3min").setBitIndex(84).setSize(10).setK(0.1).setShift(-50).setDefVal(-3).setType(Item_type.T_DOUBLE),               //1  и 2
                new MetadataItem().setName("settings_tempcontrol_section1max").setBitIndex(94).setSize(10).setK(0.1).setShift(-50).setDefVal(3).setType(Item_type.T_DOUBLE),                //1  и 2
                new MetadataItem().setName("settings_tempcontrol_section2max").setBitIndex(104).setSize(10).setK(0.1).setShift(-50).setDefVal(3).setType(Item_type.T_DOUBLE),                //1  и 2
                new MetadataItem().setName("settings_tempcontrol_section3max").setBitIndex(114).setSize(10).setK(0.1).setShift(-50).setDefVal(3).setType(Item_type.T_DOUBLE),                //1  и 2
                new MetadataItem().setName("settings_senscontrol1mode").setBitIndex(124).setSize(2).setK(1).setShift(0).setDefVal(0).setType(Item_type.T_INT),                   //1  и 2
                new MetadataItem().setName("settings_senscontrol2mode").setBitIndex(126).setSize(2).setK(1).setShift(0).setDefVal(0).setType(Item_type.T_INT),                   //1  и 2
                new MetadataItem().setName("settings_senscontrol3mode").setBitIndex(128).setSize(2).setK(1).setShift(0).setDefVal(0).setType(Item_type.T_INT),                   //1  и 2
                new MetadataItem().setName("settings_senscontrol4mode").setBitIndex(130).setSize(2).setK(1).setShift(0).setDefVal(0).setType(Item_type.T_INT),                   //1  и 2
                new MetadataItem().setName("settings_senscontrol5mode").setBitIndex(132).setSize(2).setK(1).setShift(0).setDefVal(0).setType(Item_type.T_INT),                   //1  и 2
                new MetadataItem().setName("settings_senscontrol6mode").setBitIndex(134).setSize(2).setK(1).setShift(0).setDefVal(0).setType(Item_type.T_INT),                   //1  и 2
                new MetadataItem().setName("settings_senscontrol1dopusk").setBitIndex(136).setSize(10).setK(0.1).setShift(0).setDefVal(3).setType(Item_type.T_DOUBLE),                     //1  и 2
                new MetadataItem().setName("settings_senscontrol2dopusk").setBitIndex(146).setSize(10).setK(0.1).setShift(0).setDefVal(3).setType(Item_type.T_DOUBLE),                     //1  и 2
                new MetadataItem().setName("settings_senscontrol3dopusk").setBitIndex(156).setSize(10).setK(0.1).setShift(0).setDefVal(3).setType(Item_type.T_DOUBLE),                     //1  и 2
                new MetadataItem().setName("settings_senscontrol4dopusk").setBitIndex(166).setSize(10).setK(0.1).setShift(0).setDefVal(3).setType(Item_type.T_DOUBLE),                     //1  и 2
                new MetadataItem().setName("settings_senscontrol5dopusk").setBitIndex(176).setSize(10).setK(0.1).setShift(0).setDefVal(3).setType(Item_type.T_DOUBLE),                     //1  и 2
                new MetadataItem().setName("settings_senscontrol6dopusk").setBitIndex(186).setSize(10).setK(0.1).setShift(0).setDefVal(3).setType(Item_type.T_DOUBLE),                     //1  и 2
                new MetadataItem().setName("settings_senscontrol1min").setBitIndex(196).setSize(10).setK(0.1).setShift(-50).setDefVal(-3).setType(Item_type.T_DOUBLE),                        //1  и 2
                new MetadataItem().setName("settings_senscontrol2min").setBitIndex(206).setSize(10).setK(0.1).setShift(-50).setDefVal(-3).setType(Item_type.T_DOUBLE),                        //1  и 2
                new MetadataItem().setName("settings_senscontrol3min").setBitIndex(216).setSize(10).setK(0.1).setShift(-50).setDefVal(-3).setType(Item_type.T_DOUBLE),                        //1  и 2
                new MetadataItem().setName("settings_senscontrol4min").setBitIndex(226).setSize(10).setK(0.1).setShift(-50).setDefVal(-3).setType(Item_type.T_DOUBLE),                        //1  и 2
                new MetadataItem().setName("settings_senscontrol5min").setBitIndex(236).setSize(10).setK(0.1).setShift(-50).setDefVal(-3).setType(Item_type.T_DOUBLE),                        //1  и 2
                new MetadataItem().setName("settings_senscontrol6min").setBitIndex(246).setSize(10).setK(0.1).setShift(-50).setDefVal(-3).setType(Item_type.T_DOUBLE),                        //1  и 2
                new MetadataItem().setName("settings_senscontrol1max").setBitIndex(256).setSize(10).setK(0.1).setShift(-50).setDefVal(3).setType(Item_type.T_DOUBLE),                         //1  и 2
                new MetadataItem().setName("settings_senscontrol2max").setBitIndex(266).setSize(10).setK(0.1).setShift(-50).setDefVal(3).setType(Item_type.T_DOUBLE),                         //1  и 2
                new MetadataItem().setName("settings_senscontrol3max").setBitIndex(276).setSize(10).setK(0.1).setShift(-50).setDefVal(3).setType(Item_type.T_DOUBLE),                         //1  и 2
                new MetadataItem().setName("settings_senscontrol4max").setBitIndex(286).setSize(10).setK(0.1).setShift(-50).setDefVal(3).setType(Item_type.T_DOUBLE),                         //1  и 2
                new MetadataItem().setName("settings_senscontrol5max").setBitIndex(296).setSize(10).setK(0.1).setShift(-50).setDefVal(3).setType(Item_type.T_DOUBLE),                         //1  и 2
                new MetadataItem().setName("settings_senscontrol6max").setBitIndex(306).setSize(10).setK(0.1).setShift(-50).setDefVal(3).setType(Item_type.T_DOUBLE),                         //1  и 2
                new MetadataItem().setName("settings_no_connect_enable").setBitIndex(316).setSize(1).setK(1).setShift(0).setDefVal(1).setType(Item_type.T_BOOL),            //1  и 2
                new MetadataItem().setName("settings_actuality_enable").setBitIndex(317).setSize(1).setK(1).setShift(0).setDefVal(1).setType(Item_type.T_BOOL),                        //1  и 2
                new MetadataItem().setName("settings_reftype_enable").setBitIndex(318).setSize(1).setK(1).setShift(0).setDefVal(1).setType(Item_type.T_BOOL),                         //1  и 2
                new MetadataItem().setName("settings_vrn_enable").setBitIndex(319).setSize(1).setK(1).setShift(0).setDefVal(1).setType(Item_type.T_BOOL),                            //1  и 2
                new MetadataItem().setName("settings_alcount_enable").setBitIndex(320).setSize(1).setK(1).setShift(0).setDefVal(1).setType(Item_type.T_BOOL),                        //1  и 2
                new MetadataItem().setName("settings_al1_enable").setBitIndex(321).setSize(1).setK(1).setShift(0).setDefVal(1).setType(Item_type.T_BOOL),                            //1  и 2
                new MetadataItem().setName("settings_al2_enable").setBitIndex(322).setSize(1).setK(1).setShift(0).setDefVal(1).setType(Item_type.T_BOOL),                            //1  и 2
                new MetadataItem().setName("settings_al3_enable").setBitIndex(323).setSize(1).setK(1).setShift(0).setDefVal(1).setType(Item_type.T_BOOL),                            //1  и 2
                new MetadataItem().setName("settings_al4_enable").setBitIndex(324).setSize(1).setK(1).setShift(0).setDefVal(1).setType(Item_type.T_BOOL),                            //1  и 2
                new MetadataItem().setName("settings_al5_enable").setBitIndex(325).setSize(1).setK(1).setShift(0).setDefVal(1).setType(Item_type.T_BOOL),                            //1  и 2
                new MetadataItem().setName("settings_al6_enable").setBitIndex(326).setSize(1).setK(1).setShift(0).setDefVal(1).setType(Item_type.T_BOOL),                            //1  и 2
                new MetadataItem().setName("settings_mt_enable").setBitIndex(327).setSize(1).setK(1).setShift(0).setDefVal(1).setType(Item_type.T_BOOL),                            //1  и 2
                new MetadataItem().setName("settings_sp_enable").setBitIndex(328).setSize(1).setK(1).setShift(0).setDefVal(1).setType(Item_type.T_BOOL),                            //1  и 2
                new MetadataItem().setName("settings_t2_enable").setBitIndex(329).setSize(1).setK(1).setShift(0).setDefVal(1).setType(Item_type.T_BOOL),                          //1  и 2
                new MetadataItem().setName("settings_sp2_enable").setBitIndex(330).setSize(1).setK(1).setShift(0).setDefVal(1).setType(Item_type.T_BOOL),                          //1  и 2
                new MetadataItem().setName("settings_t3_enable").setBitIndex(331).setSize(1).setK(1).setShift(0).setDefVal(1).setType(Item_type.T_BOOL),                              //1  и 2
                new MetadataItem().setName("settings_sp3_enable").setBitIndex(332).setSize(1).setK(1).setShift(0).setDefVal(1).setType(Item_type.T_BOOL),                           //1  и 2
                new MetadataItem().setName("settings_dr_enable").setBitIndex(333).setSize(1).setK(1).setShift(0).setDefVal(1).setType(Item_type.T_BOOL),                               //1  и 2
                new MetadataItem().setName("settings_afzt_enable").setBitIndex(334).setSize(1).setK(1).setShift(0).setDefVal(1).setType(Item_type.T_BOOL),                                 //1  и 2
                new MetadataItem().setName("settings_rpm_enable").setBitIndex(335).setSize(1).setK(1).setShift(0).setDefVal(1).setType(Item_type.T_BOOL),                              //1  и 2
                new MetadataItem().setName("settings_conf_enable").setBitIndex(336).setSize(1).setK(1).setShift(0).setDefVal(1).setType(Item_type.T_BOOL),                             //1  и 2
                new MetadataItem().setName("settings_conf2_enable").setBitIndex(337).setSize(1).setK(1).setShift(0).setDefVal(1).setType(Item_type.T_BOOL),                            //1  и 2
                new MetadataItem().setName("settings_conf3_enable").setBitIndex(338).setSize(1).setK(1).setShift(0).setDefVal(1).setType(Item_type.T_BOOL),                            //1  и 2
                new MetadataItem().setName("settings_state_enable").setBitIndex(339).setSize(1).setK(1).setShift(0).setDefVal(1).setType(Item_type.T_BOOL),                             //1  и 2
                new MetadataItem().setName("settings_state2_enable").setBitIndex(340).setSize(1).setK(1).setShift(0).setDefVal(1).setType(Item_type.T_BOOL),                            //1  и 2
                new MetadataItem().setName("settings_state3_enable").setBitIndex(341).setSize(1).setK(1).setShift(0).setDefVal(1).setType(Item_type.T_BOOL),                            //1  и 2
                new MetadataItem().setName("settings_batv_enable").setBitIndex(342).setSize(1).setK(1).setShift(0).setDefVal(1).setType(Item_type.T_BOOL),                             //1  и 2
                new MetadataItem().setName("settings_bata_enable").setBitIndex(343).setSize(1).setK(1).setShift(0).setDefVal(1).setType(Item_type.T_BOOL),                             //1  и 2
                new MetadataItem().setName("settings_ambt_enable").setBitIndex(344).setSize(1).setK(1).setShift(0).setDefVal(1).setType(Item_type.T_BOOL),                             //1  и 2
                new MetadataItem().setName("settings_hm_enable").setBitIndex(345).setSize(1).setK(1).setShift(0).setDefVal(1).setType(Item_type.T_BOOL),                              //1  и 2
                new MetadataItem().setName("settings_hme_enable").setBitIndex(346).setSize(1).setK(1).setShift(0).setDefVal(1).setType(Item_type.T_BOOL),                             //1  и 2
                new MetadataItem().setName("settings_hmt_enable").setBitIndex(347).setSize(1).setK(1).setShift(0).setDefVal(1).setType(Item_type.T_BOOL),                             //1  и 2
                new MetadataItem().setName("settings_trsn_enable").setBitIndex(348).setSize(1).setK(1).setShift(0).setDefVal(1).setType(Item_type.T_BOOL),                             //1  и 2
                new MetadataItem().setName("settings_refsn_enable").setBitIndex(349).setSize(1).setK(1).setShift(0).setDefVal(1).setType(Item_type.T_BOOL),                            //1  и 2
                new MetadataItem().setName("settings_sn_enable").setBitIndex(350).setSize(1).setK(1).setShift(0).setDefVal(1).setType(Item_type.T_BOOL),                                 //1  и 2
                new MetadataItem().setName("settings_ver_enable").setBitIndex(351).setSize(1).setK(1).setShift(0).setDefVal(1).setType(Item_type.T_BOOL),                                //1  и 2
                new MetadataItem().setName("settings_in1_enable").setBitIndex(352).setSize(1).setK(1).setShift(0).setDefVal(1).setType(Item_type.T_BOOL),                                //1  и 2
                new MetadataItem().setName("settings_in2_enable").setBitIndex(353).setSize(1).setK(1).setShift(0).setDefVal(1).setType(Item_type.T_BOOL),                                //1  и 2
                new MetadataItem().setName("settings_adc1_enable").setBitIndex(354).setSize(1).setK(1).setShift(0).setDefVal(1).setType(Item_type.T_BOOL),                              //1  и 2
                new MetadataItem().setName("settings_adc2_enable").setBitIndex(355).setSize(1).setK(1).setShift(0).setDefVal(1).setType(Item_type.T_BOOL),                              //1  и 2
                new MetadataItem().setName("settings_adc3_enable").setBitIndex(356).setSize(1).setK(1).setShift(0).setDefVal(1).setType(Item_type.T_BOOL),                              //1  и 2
                new MetadataItem().setName("settings_adc4_enable").setBitIndex(357).setSize(1).setK(1).setShift(0).setDefVal(1).setType(Item_type.T_BOOL),                              //1  и 2
                new MetadataItem().setName("settings_adc5_enable").setBitIndex(358).setSize(1).setK(1).setShift(0).setDefVal(1).setType(Item_type.T_BOOL),                              //1  и 2
                new MetadataItem().setName("settings_adc6_enable").setBitIndex(359).setSize(1).setK(1).setShift(0).setDefVal(1).setType(Item_type.T_BOOL),                              //1  и 2
                new MetadataItem().setName("settings_hs_enable").setBitIndex(360).setSize(1).setK(1).setShift(0).setDefVal(1).setType(Item_type.T_BOOL),                                //1  и 2
                new MetadataItem().setName("settings_mver_enable").setBitIndex(361).setSize(1).setK(1).setShift(0).setDefVal(1).setType(Item_type.T_BOOL),                              //1  и 2
                new MetadataItem().setName("settings_time_enable").setBitIndex(362).setSize(1).setK(1).setShift(0).setDefVal(1).setType(Item_type.T_BOOL),                              //1  и 2
                new MetadataItem().setName("settings_uptime_enable").setBitIndex(363).setSize(1).setK(1).setShift(0).setDefVal(1).setType(Item_type.T_BOOL),                            //1  и 2
                new MetadataItem().setName("settings_lic_enable").setBitIndex(364).setSize(1).setK(1).setShift(0).setDefVal(1).setType(Item_type.T_BOOL),                               //1  и 2
                new MetadataItem().setName("settings_disconnect_is_problem_enable").setBitIndex(365).setSize(1).setK(1).setShift(0).setDefVal(0).setType(Item_type.T_BOOL),           //1  и 2
                new MetadataItem().setName("settings_devtype_enable").setBitIndex(366).setSize(1).setK(1).setShift(0).setDefVal(1).setType(Item_type.T_BOOL),                           //1  и 2
                new MetadataItem().setName("settings_where_hold").setBitIndex(367).setSize(1).setK(1).setShift(0).setDefVal(0).setType(Item_type.T_INT),                               //1  и 2
                new MetadataItem().setName("settings_warning_delay").setBitIndex(368).setSize(8).setK(1).setShift(0).setDefVal(0).setType(Item_type.T_INT),                             //1  и 2

                new MetadataItem().setName("settings_as3_enable").setBitIndex(376).setSize(1).setK(1).setShift(0).setDefVal(1).setType(Item_type.T_BOOL),                      //2
                new MetadataItem().setName("settings_as4_enable").setBitIndex(377).setSize(1).setK(1).setShift(0).setDefVal(1).setType(Item_type.T_BOOL),                               //2
                new MetadataItem().setName("settings_as5_enable").setBitIndex(378).setSize(1).setK(1).setShift(0).setDefVal(1).setType(Item_type.T_BOOL),                      //2
                new MetadataItem().setName("settings_as6_enable").setBitIndex(379).setSize(1).setK(1).setShift(0).setDefVal(1).setType(Item_type.T_BOOL),                               //2
                new MetadataItem().setName("settings_ah3_enable").setBitIndex(380).setSize(1).setK(1).setShift(0).setDefVal(1).setType(Item_type.T_BOOL),                               //2
                new MetadataItem().setName("settings_ah4_enable").setBitIndex(381).setSize(1).setK(1).setShift(0).setDefVal(1).setType(Item_type.T_BOOL),                               //2
                new MetadataItem().setName("settings_ah5_enable").setBitIndex(382).setSize(1).setK(1).setShift(0).setDefVal(1).setType(Item_type.T_BOOL),                               //2
                new MetadataItem().setName("settings_ah6_enable").setBitIndex(383).setSize(1).setK(1).setShift(0).setDefVal(1).setType(Item_type.T_BOOL),                               //2
                new MetadataItem().setName("settings_ab3_enable").setBitIndex(384).setSize(1).setK(1).setShift(0).setDefVal(1).setType(Item_type.T_BOOL),                               //2
                new MetadataItem().setName("settings_ab4_enable").setBitIndex(385).setSize(1).setK(1).setShift(0).setDefVal(1).setType(Item_type.T_BOOL),                               //2
                new MetadataItem().setName("settings_ab5_enable").setBitIndex(386).setSize(1).setK(1).setShift(0).setDefVal(1).setType(Item_type.T_BOOL),                               //2
                new MetadataItem().setName("settings_ab6_enable").setBitIndex(387).setSize(1).setK(1).setShift(0).setDefVal(1).setType(Item_type.T_BOOL),                               //2
        });

        // Leaves byte 0 at zero, so isEmpty is true. Getters return ver defaults, and the put
        // overloads that read byte 0 find no table under key 0 and throw.
        clear();
    }


    /**
     * Zeroes all 64 bytes in place and leaves the tables untouched. Because byte 0 becomes 0, the
     * holder counts as empty afterwards.
     */
    public void clear() {
        for (int i = 0; i < settingsData.length; i++)
            settingsData[i] = 0x00;

    }

    /**
     * Linear scan that returns the first entry whose name equals the given name ignoring case, by
     * lowercasing both sides, or -1 when none match. A null name throws NullPointerException once
     * the array has any entry.
     */
    public int findIndexMetadataByName(MetadataItem[] mdt, String name) {
        for (int i = 0; i < mdt.length; i++)
            if (mdt[i].name.toLowerCase().equals(name.toLowerCase()))
                return i;

        return -1;
    }

    /**
     * Selects the layout from byte 0, or from ver while empty, only to learn the field's type. It
     * then hands off to the typed getter, which repeats the lookup and returns the value boxed as
     * Integer, Double or Boolean. For example, get("settings_batv_min") on a fresh holder returns
     * Double 8.0, the default.
     */
    public Object get(String name) throws Exception {
        MetadataItem item = getMetadataByName(name, (isEmpty() ? ver : settingsData[0]));
        if (item == null)
            throw new Exception("Metadata for name " + name + " not found!");
        switch (item.type) {
            case T_INT:
                return getInt(name);
            case T_DOUBLE:
                return getDouble(name);
            case T_BOOL:
                return getBool(name);
        }
        return null;
    }

    /**
     * Shares the decode formula of the other getters and computes a double first, so a bool field
     * with k 1 and shift 0 yields 1.0 or 0.0 and becomes true or false.
     */
    public boolean getBool(String name) throws Exception {
        double result;

        MetadataItem item = getMetadataByName(name, (isEmpty() ? ver : settingsData[0]));
        if (item == null)
            throw new Exception("Metadata for name " + name + " not found!");
        if (item.type != Item_type.T_BOOL)
            throw new Exception("Wrong type!");

        // No bits are read in the empty state, since the zeroed buffer would decode every field as
        // raw 0. The default from the ver layout is used instead.
        if (isEmpty())
            result = item.defVal;
        else
            result = BitManipulations.readIntFromBitArr(settingsData, item.bitIndex, item.size) * item.k + item.shift;

        return (result != 0);
    }

    /**
     * Decodes raw * k + shift and passes the result through Formatting.round with 1 as its second
     * argument. For example, raw 470 in a min field gives 470 * 0.1 - 50 = -3.0.
     */
    public double getDouble(String name) throws Exception {
        double result;

        MetadataItem item = getMetadataByName(name, (isEmpty() ? ver : settingsData[0]));
        if (item == null)
            throw new Exception("Metadata for name " + name + " not found!");
        if (item.type != Item_type.T_DOUBLE)
            throw new Exception("Wrong type!");

        // While empty, the double default is returned as is. It still goes through the same
        // Formatting.round call below as a decoded value.
        if (isEmpty())
            result = item.defVal;
        else
            result = BitManipulations.readIntFromBitArr(settingsData, item.bitIndex, item.size) * item.k + item.shift;

        return Formatting.round(result, 1);
    }

    /**
     * Decodes with the shared formula into a double, then casts, which truncates toward zero. For
     * the int fields here, k is 1 and shift is 0, so the result equals the raw bits, e.g. 0..255
     * for settings_warning_delay.
     */
    public int getInt(String name) throws Exception {

        double result = 0;

        MetadataItem item = getMetadataByName(name, (isEmpty() ? ver : settingsData[0]));
        if (item == null)
            throw new Exception("Metadata for name " + name + " not found!");
        if (item.type != Item_type.T_INT)
            throw new Exception("Wrong type!");

        if (isEmpty())
            result = item.defVal;
        else
            result = BitManipulations.readIntFromBitArr(settingsData, item.bitIndex, item.size) * item.k + item.shift;

        return (int) result;
    }

    /**
     * Always looks in the layout of the static ver, not in the version held in byte 0. On a buffer
     * loaded as version 1 it can return a field that get would report as missing.
     */
    public MetadataItem getMetadataByName(String name) {
        return getMetadataByName(name, ver);
    }

    /**
     * Returns null both when the version has no table and when the name is absent. Every caller in
     * this class turns that null into an Exception that names the setting.
     */
    public MetadataItem getMetadataByName(String name, byte version) {
        MetadataItem[] items = metadata.get(version);
        if (items == null)
            return null;

        int indx = findIndexMetadataByName(items, name);
        if (indx == -1)
            return null;
        return items[indx];
    }

    /**
     * Picks the table the same way the getters do, but compares names with case-sensitive equals.
     * So hasName("VER") is false, while get("VER") still finds the entry through the
     * case-insensitive search.
     */
    public boolean hasName(String name) {
        MetadataItem[] mia = metadata.get(isEmpty() ? ver : settingsData[0]);
        for (MetadataItem mi : mia)
            if (mi.name.equals(name))
                return true;
        return false;
    }

    /**
     * True only when every field in the layout named by byte 0 decodes to its own default. A
     * buffer whose byte 0 has no table, including the empty value 0, gives false, as does any
     * exception thrown by a getter.
     */
    public boolean isAllDeafault() {
        if (!(metadata.containsKey(settingsData[0])))
            return false;
        try {
            for (MetadataItem item : metadata.get(settingsData[0]))
                switch (item.type) {
                    case T_INT:
                        // Both sides are truncated ints, matching the cast that resetToDefault
                        // used when it stored this default.
                        if (getInt(item.name) != (int) item.defVal)
                            return false;
                        break;
                    case T_DOUBLE:
                        // Exact double comparison. The left side is the value getDouble returned
                        // after Formatting.round, and the right side is the table default, e.g.
                        // -3.0 read back from raw 470.
                        if (getDouble(item.name) != item.defVal)
                            return false;
                        break;
                    case T_BOOL:
                        // The default counts as true when nonzero, the same rule resetToDefault
                        // uses when it writes bool defaults.
                        if (getBool(item.name) != (item.defVal != 0))
                            return false;
                        break;
                }
        } catch (Exception ex) {
            return false;
        }
        return true;
    }

    /**
     * Only byte 0 is examined. A buffer whose byte 0 is zero counts as empty even if other bytes
     * carry bits, and then reads ignore those bits.
     */
    public boolean isEmpty() {
        return (settingsData[0] == 0x0);
    }

    /**
     * Replaces the holder's contents with the given blob. Bytes 0x00 and 0xFF in the first
     * position mean "no stored settings" and trigger a default fill. Otherwise the blob is
     * validated and copied into the 64-byte buffer.
     */
    public void load(byte[] settingsData) throws Exception {
        // Clears before any check, so when a check below throws, the holder is left empty rather
        // than holding the earlier data.
        clear();
        // Tested before the length check, so a blank marker of any length is accepted. A
        // zero-length array throws ArrayIndexOutOfBoundsException on this index read.
        if ((settingsData[0] == 0x0) || (settingsData[0] == (byte) 0xFF)) {
            resetToDefault();//empty config
            return;
        }
        // Longer input than the 64-byte buffer is rejected. Shorter input is allowed and padded
        // with zeros by the copy loop.
        if (settingsData.length > this.settingsData.length)
            throw new Exception("Wrong size");
        // Masks to an unsigned value so high bytes are not read as negative. For example, 0x80
        // becomes 128, which is above ver 2 and is rejected, while 0x01 and 0x02 pass.
        if ((settingsData[0] & 0xFF) > ver)
            throw new Exception("Verison metadata not supported");


        // Copies the blob and fills the tail with zeros. For example, a 49-byte blob fills bytes
        // 0..48 and zeroes 49..63. The version byte is kept as received, so a version 1 blob stays
        // version 1 and is not upgraded.
        for (int i = 0; i < this.settingsData.length; i++)
            this.settingsData[i] = ((i <= settingsData.length - 1) ? settingsData[i] : 0x00);

    }

    /**
     * These short forms pass byte 0 as the version. On an empty holder that is key 0, which has no
     * table, so they throw "not found" until load or resetToDefault sets a version.
     */
    public void put(String name, Object value) throws Exception {
        put(name, value, settingsData[0]);
    }

    public void putBool(String name, boolean value) throws Exception {
        putBool(name, value, settingsData[0]);
    }

    public void putDouble(String name, double value) throws Exception {
        putDouble(name, value, settingsData[0]);
    }

    /**
     * Routes through the Object form, so the int is autoboxed to Integer and then dispatched on
     * the field's type. For example, putInt("settings_batv_min", 12) stores 12.0 through the
     * double path instead of failing.
     */
    public void putInt(String name, int val) throws Exception {
        put(name, val, settingsData[0]);
    }

    /**
     * Rebuilds the buffer from the ver layout: zeroes it, sets the version byte, then writes each
     * field's default through the overloads that take ver explicitly. The lookups therefore do not
     * depend on byte 0.
     */
    public void resetToDefault() throws Exception {
        clear();
        // Setting byte 0 here makes isEmpty false afterwards and points later short-form puts at
        // the ver layout. The ver field's own default of 2 is written again over bits 0..7 in the
        // loop.
        settingsData[0] = ver;
        MetadataItem[] mia = metadata.get(ver);
        for (MetadataItem item : mia)
            switch (item.type) {
                case T_INT:
                    putInt(item.name, (int) item.defVal, ver);
                    break;
                case T_DOUBLE:
                    // For example, batv_min's default 8 is stored as Math.round(8 / 0.1) = raw 80.
                    putDouble(item.name, item.defVal, ver);
                    break;
                case T_BOOL:
                    putBool(item.name, (item.defVal != 0), ver);
                    break;
            }
    }

    /**
     * Returns all 64 bytes, including unused zero bytes past the layout. Arrays.copyOf gives a new
     * array, so later changes by the caller do not reach the holder's buffer.
     */
    public byte[] serialize() {
        return Arrays.copyOf(settingsData, settingsData.length);
    }

    /**
     * Converts the value to the field's type before storing it. Values that are not of the exact
     * boxed type are parsed from toString(). Any exception in that parse-and-store path, including
     * a null value's NullPointerException, is rethrown as "Wrong type!".
     */
    public void put(String name, Object value, byte version) throws Exception {

        MetadataItem item = getMetadataByName(name, version);
        if (item == null)
            throw new Exception("Metadata for name " + name + " not found!");

        switch (item.type) {
            case T_INT:
                // For example, Long 7 passes as "7", while Double 7.0 gives "7.0", which parseInt
                // rejects, so the call throws "Wrong type!".
                if (!(value instanceof Integer)) {
                    try {
                        int input = Integer.parseInt(value.toString());
                        putInt(name, input, version);
                    } catch (Exception ex) {
                        throw new Exception("Wrong type!");
                    }
                } else
                    putInt(name, (int) value, version);
                break;
            case T_DOUBLE:
                // For example, Integer 5 becomes "5" and is parsed to 5.0. A non-numeric string
                // fails and is rethrown as "Wrong type!".
                if (!(value instanceof Double)) {
                    try {
                        double input = Double.parseDouble(value.toString());
                        putDouble(name, input, version);
                    } catch (Exception ex) {
                        throw new Exception("Wrong type!");
                    }
                } else
                    putDouble(name, (double) value, version);
                break;
            case T_BOOL:
                // Boolean.parseBoolean does not throw on bad text. It returns true only for "true"
                // in any letter case, so a string such as "1" or "yes" is stored as false.
                if (!(value instanceof Boolean)) {
                    try {
                        boolean input = Boolean.parseBoolean(value.toString());
                        putBool(name, input, version);
                    } catch (Exception ex) {
                        throw new Exception("Wrong type!");
                    }
                } else
                    putBool(name, (Boolean) value, version);
                break;
        }
    }

    /**
     * Encodes 1 or 0 as (bit - shift) / k and truncates. With k 1 and shift 0, as in every bool
     * row here, the stored raw is just 1 or 0.
     */
    public void putBool(String name, boolean value, byte version) throws Exception {
        MetadataItem item = getMetadataByName(name, version);
        if (item == null)
            throw new Exception("Metadata for name " + name + " not found!");
        if (item.type != Item_type.T_BOOL)
            throw new Exception("Wrong type!");
        // The field is reassigned to the array that writeIntToBitArr returns, so the buffer
        // reference can change on every write.
        settingsData = BitManipulations.writeIntToBitArr(settingsData, item.bitIndex, item.size, (int) (((value ? 1 : 0) - item.shift) / item.k));
    }

    /**
     * Encodes (value - shift) / k rounded to the nearest raw step, so a quotient a hair below an
     * integer still maps to that integer. For example, -3 in a min field becomes raw 470. No range
     * check is made here against the field's width.
     */
    public void putDouble(String name, double value, byte version) throws Exception {
        MetadataItem item = getMetadataByName(name, version);
        if (item == null)
            throw new Exception("Metadata for name " + name + " not found!");
        if (item.type != Item_type.T_DOUBLE)
            throw new Exception("Wrong type!");
        settingsData = BitManipulations.writeIntToBitArr(settingsData, item.bitIndex, item.size, (int) Math.round((value - item.shift) / item.k));

    }

    /**
     * Encodes (value - shift) / k with a truncating cast. For the int rows here, k is 1 and shift
     * is 0, so the raw equals the value. The value is not checked against the field's width, e.g.
     * 300 for the 8-bit settings_warning_delay, and what happens to out-of-range bits is left to
     * writeIntToBitArr.
     */
    public void putInt(String name, int value, byte version) throws Exception {
        MetadataItem item = getMetadataByName(name, version);
        if (item == null)
            throw new Exception("Metadata for name " + name + " not found!");
        if (item.type != Item_type.T_INT)
            throw new Exception("Wrong type!");
        settingsData = BitManipulations.writeIntToBitArr(settingsData, item.bitIndex, item.size, (int) ((value - item.shift) / item.k));
    }
}
