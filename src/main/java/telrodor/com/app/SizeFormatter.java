/*
 * Scales a byte count by a base (1024 unless changed) and labels it with one of three caller-given
 * unit names, returning text with a fixed number of decimals. The last value, unit, decimals, base
 * and unit cap are kept as state. formatInUnit stores its unit as the cap for later format calls,
 * a decimals value of zero or more sticks for later calls, and formatWithBase keeps its base.
 */
package telrodor.com.app;

import java.math.BigDecimal;

public class SizeFormatter {

    public static float kilobyte = 1024;
    public static float megabyte = kilobyte * 1024;
    public static float gigabyte = megabyte * 1024;
    public static float terabyte = gigabyte * 1024;

    String midUnit = "";
    String topUnit = "";
    String baseUnit = "";

    private float value = 0;
    private String unit = "";
    private String formatted = "";
    private String currentUnit = "";
    private int decimals = 3;
    private int base = 1024;

    public SizeFormatter(String baseUnit,
                         String midUnit,
                         String topUnit) {

        this.baseUnit    = baseUnit;
        this.midUnit     = midUnit;
        this.topUnit     = topUnit;
        this.unit        = this.baseUnit;
        this.currentUnit = this.topUnit;
    }

    public float getValue() {
        return this.value;
    }

    public String getUnit() {
        return this.unit;
    }

    public String format(float bytes) {

        return this.formatInUnit(bytes, this.currentUnit, this.decimals);
    }

    public String formatWithDecimals(float bytes, int decimals) {

        return this.formatInUnit(bytes, this.currentUnit, decimals);
    }

    public String formatInUnit(float bytes, String unit, int decimals) {

        return this.formatValue(bytes, unit, decimals, this.base);
    }

    public String formatWithBase(float bytes, int decimals, int base) {

        this.base = base;
        return this.formatValue(bytes, this.currentUnit, decimals, this.base);
    }

    /**
     * The cap passed here decides how far the value is scaled: baseUnit allows one division,
     * midUnit two and topUnit three.
     */
    private String formatValue(float value, String currentUnit, int decimals, int base) {

        this.value       = value;
        this.currentUnit = currentUnit;
        this.unit        = currentUnit;

        // Set new rounding precision if parameter valid
        if(decimals >= 0) {
            this.decimals = decimals;
        }

        // Example with base 1024 and cap topUnit: 5,000,000 gives 4882.8125, then 4.768 after a
        // second division, labelled midUnit. A value that ends after one division gets baseUnit; a
        // value below base is divided once as well.
        if(this.value >= base) {
            this.value = this.value / base;

            if (this.value >= base &&
                    (this.unit.equals(this.midUnit) || this.unit.equals(this.topUnit))) {

                this.value = this.value / base;

                // Only topUnit allows a third division, and the unit then stays topUnit as set
                // above. With cap topUnit, 3,000,000,000 gives 2.794; with cap midUnit it stops at
                // 2861.023 labelled midUnit.
                if (this.value >= base && this.unit.equals(this.topUnit)) {
                    this.value = this.value / base;
                } else {
                    this.unit = this.midUnit;
                }
            } else {
                this.unit = this.baseUnit;
            }
        } else {
            this.value = this.value / base;
            this.unit = this.baseUnit;
        }

        // Round, if value strictly greater 0
        if(this.value > 0) {
            this.value = roundValue(this.value, this.decimals);
        }

        // String.format uses the default locale, so the decimal separator can be a comma.
        this.formatted = String.format("%." + this.decimals + "f %s", this.value, this.unit);
        return this.formatted;
    }

    private float roundValue(float value, int decimals) {

        // Going through Float.toString avoids extra binary float digits, so 4.7683716 rounds half
        // up to 4.768 at three decimals.
        BigDecimal bigDecimal = new BigDecimal(Float.toString(value));
        bigDecimal            = bigDecimal.setScale(decimals, BigDecimal.ROUND_HALF_UP);
        return bigDecimal.floatValue();
    }
}
