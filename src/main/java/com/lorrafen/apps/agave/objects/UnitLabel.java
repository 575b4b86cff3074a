/*
 * Turns a unit key, either a numeric code held as a string or one of a few word keys, into a short
 * display symbol. A single static method does all the work and keeps no state. Known keys map
 * through a string switch, any other non-null key comes back unchanged, and null becomes an empty
 * string.
 */
package com.lorrafen.apps.agave.objects;

/**
 * The class is package-private with no fields, so only code in this package can reach it, and it
 * calls the static method without an instance.
 */
class UnitLabel {

    /**
     * Matching is exact and case-sensitive because a String switch compares with equals. For
     * example, "Degree" or " 14" match no case and are returned as they are.
     */
    public static String getUnitSymbol(String symbol) {
        // The null check must come before the switch, since switching on a null String throws a
        // NullPointerException.
        if (symbol != null) {
            // Several keys share one symbol. "14", "degree", "degrees", "76", "91" and "92" all
            // give the degree sign, and "21", "22", "51" and "%" all give "%". Codes with no case,
            // such as "2" or "12", fall to the return after the switch.
            switch (symbol) {
                case "1":
                    return "A";
                case "3":
                    return "btu/h";
                case "4":
                    return "C";
                case "5":
                    return "cm";
                case "6":
                    return "ft^3";
                case "7":
                    return "cfm";
                case "8":
                    return "m^3";
                case "9":
                    return "day";
                case "10":
                    return "days";
                case "11":
                    return "db";
                case "13":
                    return "dbA";
                case "14":
                // The word keys have no return of their own and fall through to the same return as
                // "14".
                case "degree":
                case "degrees":
                    return "\u00B0";
                case "17":
                    return "F";
                case "18":
                    return "ft";
                case "19":
                    return "hr";
                case "20":
                    return "hrs";
                case "21":
                    return "%";
                case "22":
                    return "%";
                case "23":
                    return "inHg";
                case "24":
                    return "in/hr";
                case "25":
                    return "index";
                case "26":
                    return "K";
                case "28":
                    return "kg";
                case "29":
                    return "kV";
                case "30":
                    return "kW";
                case "31":
                    return "kPa";
                case "32":
                    return "KPH";
                case "33":
                    return "kWH";
                case "34":
                    return "liedu";
                case "35":
                    return "l";
                case "36":
                    return "lux";
                case "37":
                    return "mercalli";
                case "38":
                    return "m";
                case "39":
                    return "m^3/hr";
                case "40":
                    return "m/s";
                case "41":
                    return "mA";
                case "42":
                    return "ms";
                case "43":
                    return "mV";
                case "44":
                    return "min";
                case "45":
                    return "mins";
                case "46":
                    return "mm/hr";
                case "47":
                    return "month";
                case "48":
                    return "mph";
                case "49":
                    return "mps";
                case "50":
                    // "50" and "85" both give the omega sign, and "86" gives the same sign with a
                    // k prefix.
                    return "\u03A9";
                case "51":
                case "%":
                    return "%";
                case "52":
                    return "lb";
                case "54":
                    return "ppm";
                case "57":
                    return "s";
                case "58":
                    return "secs";
                case "59":
                    return "S/m";
                case "63":
                    return "M s";
                case "64":
                    return "shindo";
                case "65":
                    return "SML";
                case "69":
                    return "G";
                case "71":
                    return "UV";
                case "72":
                    return "V";
                case "73":
                    return "W";
                case "74":
                    return "W/m^3";
                case "75":
                    return "weekday";
                case "76":
                    return "\u00B0";
                case "77":
                    return "yr";
                case "82":
                    return "mm";
                case "83":
                    return "km";
                case "85":
                    return "\u03A9";
                case "86":
                    return "k\u03A9";
                case "87":
                    return "m^3";
                case "88":
                    return "Water";
                case "89":
                    return "RPM";
                case "90":
                    return "Hz";
                case "91":
                    return "\u00B0";
                case "92":
                    return "\u00B0";
            }
            // An unmatched key passes through as its own text. For example, "2" returns "2" and
            // "kg" returns "kg", so the caller shows the raw key.
            return symbol;
        }
        // A null key gives "" rather than null, so joining the result into a label never adds the
        // text "null".
        return "";
    }
}
