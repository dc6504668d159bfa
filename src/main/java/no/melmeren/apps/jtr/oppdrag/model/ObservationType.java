/*
 * Defines one observation code: its label, whether it is graded, and how its secondary and
 * tertiary values are chosen. It is built with chained setters that each return this.
 * toString(Observation) formats an observation as the code, then the grade, then "-secondary" and
 * "-tertiary" parts, using getSecondaryValue and getTertiaryValue.
 */
package no.melmeren.apps.jtr.oppdrag.model;

public class ObservationType {

    /**
     * Selects the secondary mode. GRADE_VALUE derives the value from the grade, while SELECT and
     * DIMENSION read obs.secondary. hasGradeLabels, hasSecondarySelector and hasSecondaryDimension
     * each test for one of these.
     */
    public enum SecondaryType {
        GRADE_VALUE,
        SELECT,
        DIMENSION
    }

    public boolean clock = false;

    public String code;

    public String label;

    public boolean graded;

    public boolean deprecated = false;

    public boolean allowSecondaryEmpty = false;

    public boolean allowTertiaryEmpty = false;

    public SecondaryType secondaryType = null;

    public String secondaryLabel = null;

    public String[] secondaryValues = null;

    public String[] secondaryLabels = null;

    public String tertiaryLabel = null;

    public String[] tertiaryValues = null;

    public String[] tertiaryLabels = null;

    public ObservationType(String code, String label) {
        this(code, label, false);
    }

    public ObservationType(String code, String label, boolean graded) {
        this.code = code;
        this.label = label;
        this.graded = graded;
    }

    /**
     * Example: code "AB", graded, grade "2", GRADE_VALUE with values {"a","b","c","d"} and no
     * tertiary values gives "AB2-b".
     */
    public String toString(Observation obs) {
        return code + (graded && obs.grade != null ? obs.grade : "") + (hasSecondary() ? "-" + getSecondaryValue(obs) : "") + (hasTertiary() ? "-" + getTertiaryValue(obs) : "");
    }

    public boolean hasSecondary() {
        // Evaluates to the same as secondaryType != null, since the first operand already requires
        // a non-null type.
        return (graded && secondaryType == SecondaryType.GRADE_VALUE) || secondaryType != null;
    }

    public boolean hasSecondarySelector() {
        return secondaryType == SecondaryType.SELECT;
    }

    public boolean hasSecondaryDimension() {
        return secondaryType == SecondaryType.DIMENSION;
    }

    public boolean hasGradeLabels() {
        return secondaryType == SecondaryType.GRADE_VALUE;
    }

    /**
     * In grade mode, grade "3" returns secondaryValues[2]. A grade of 0 or below, or above 4,
     * returns secondaryValues[0], and a null or empty grade returns "". A grade that is not an
     * integer makes parseInt throw NumberFormatException, and grade 4 needs at least four values.
     */
    public String getSecondaryValue(Observation obs) {
        if (graded && secondaryType == SecondaryType.GRADE_VALUE) {
            if (obs.grade == null || obs.grade.length() == 0)
                return "";
            int grade = Integer.parseInt(obs.grade);
            if (grade <= 0 || grade > 4)
                return secondaryValues[0];
            return secondaryValues[grade-1];
        } else if (secondaryType != null) {
            return obs.secondary;
        } else {
            return "";
        }
    }

    /**
     * Tertiary data counts as present only when tertiaryValues is set. Labels alone do not make
     * this return obs.tertiary.
     */
    public String getTertiaryValue(Observation obs) {
        if (tertiaryValues != null)
            return obs.tertiary;
        else
            return "";
    }

    /**
     * Also sets graded to true, so getSecondaryValue takes the grade branch for types built this
     * way.
     */
    public ObservationType secondaryGradeValues(String[] labels, String[] values) {
        this.graded = true;
        this.secondaryType = SecondaryType.GRADE_VALUE;
        this.secondaryLabels = labels;
        this.secondaryValues = values;
        return this;
    }

    public ObservationType secondarySelect(String label, String[] labels, String[] values) {
        this.secondaryType = SecondaryType.SELECT;
        this.secondaryLabel = label;
        this.secondaryLabels = labels;
        this.secondaryValues = values;
        return this;
    }

    /**
     * Sets the empty flag before delegating. The three-argument form leaves any earlier
     * allowSecondaryEmpty value as it was.
     */
    public ObservationType secondarySelect(String label, String[] labels, String[] values, boolean allowEmpty) {
        this.allowSecondaryEmpty = allowEmpty;
        return secondarySelect(label, labels, values);
    }

    /**
     * Always forbids an empty secondary, overriding any earlier select setting.
     */
    public ObservationType secondaryDimension(String label) {
        this.allowSecondaryEmpty = false;
        this.secondaryType = SecondaryType.DIMENSION;
        this.secondaryLabel = label;
        return this;
    }

    public ObservationType clock() {
        this.clock = true;
        return this;
    }

    public ObservationType deprecated() {
        this.deprecated = true;
        return this;
    }

    public ObservationType tertiary(String label, String[] labels, String[] values) {
        this.tertiaryLabel = label;
        this.tertiaryLabels = labels;
        this.tertiaryValues = values;
        return this;
    }

    public ObservationType tertiary(String label, String[] labels, String[] values, boolean allowEmpty) {
        this.allowTertiaryEmpty = allowEmpty;
        return tertiary(label, labels, values);
    }

    public boolean hasTertiary() {
        return tertiaryValues != null;
    }

    /**
     * Treats values and labels as parallel arrays and scans up to the shorter length. For example,
     * values {"x","y"} and labels {"Ex","Why"} map "y" to "Why". No match, or a missing array,
     * returns the input unchanged, including null.
     */
    public String getSecondaryLabelFromValue(String secondary) {
        if (secondaryLabels == null || secondaryValues == null)
            return secondary;
        for (int i = 0; i < Math.min(secondaryValues.length, secondaryLabels.length); ++i)
            if (secondaryValues[i].equals(secondary))
                return secondaryLabels[i];
        return secondary;
    }

    public String getTertiaryLabelFromValue(String tertiary) {
        if (tertiaryLabels == null || tertiaryValues == null)
            return tertiary;
        for (int i = 0; i < Math.min(tertiaryValues.length, tertiaryLabels.length); ++i)
            if (tertiaryValues[i].equals(tertiary))
                return tertiaryLabels[i];
        return tertiary;
    }
}
