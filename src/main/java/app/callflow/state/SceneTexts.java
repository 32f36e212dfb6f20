/*
 * Immutable value holder for ten nullable strings. equals compares all ten positions with
 * Objects.equals. hashCode folds the same ten fields through MiscUtil.mixHash. toString prints
 * them under the one-letter labels a to j, in field order.
 */
package app.callflow.state;

import java.util.Objects;

import app.actions.MiscUtil;

public final class SceneTexts extends MapPutHelper {
    public final String partA;
    public final String partB;
    public final String partC;
    public final String partD;
    public final String partE;
    public final String partF;
    public final String partG;
    public final String partH;
    public final String partI;
    public final String partJ;

    public SceneTexts(String partA, String partB, String partC, String partD, String partE, String partF, String partG, String partH, String partI, String partJ) {
        this.partA = partA;
        this.partB = partB;
        this.partC = partC;
        this.partD = partD;
        this.partE = partE;
        this.partF = partF;
        this.partG = partG;
        this.partH = partH;
        this.partI = partI;
        this.partJ = partJ;
    }

    @Override
    public boolean equals(Object o) {
        // The instanceof test also turns away null. The class is final, so no subclass instance
        // can reach the comparison.
        if (!(o instanceof SceneTexts)) return false;
        SceneTexts ten = (SceneTexts) o;
        // A null field is equal only to a null field in the same position.
        return Objects.equals(partA, ten.partA) && Objects.equals(partB, ten.partB) && Objects.equals(partC, ten.partC) && Objects.equals(partD, ten.partD) && Objects.equals(partE, ten.partE) && Objects.equals(partF, ten.partF) && Objects.equals(partG, ten.partG) && Objects.equals(partH, ten.partH) && Objects.equals(partI, ten.partI) && Objects.equals(partJ, ten.partJ);
    }

    @Override
    public int hashCode() {
        // The first field seeds the hash times 31. The next eight are chained through
        // MiscUtil.mixHash with multiplier 31, and the last is added at the end. Null fields count
        // as 0 through Objects.hashCode, and every field that equals compares takes part.
        int hash = Objects.hashCode(partA) * 31;
        hash = MiscUtil.mixHash(hash, 31, partB);
        hash = MiscUtil.mixHash(hash, 31, partC);
        hash = MiscUtil.mixHash(hash, 31, partD);
        hash = MiscUtil.mixHash(hash, 31, partE);
        hash = MiscUtil.mixHash(hash, 31, partF);
        hash = MiscUtil.mixHash(hash, 31, partG);
        hash = MiscUtil.mixHash(hash, 31, partH);
        hash = MiscUtil.mixHash(hash, 31, partI);
        return Objects.hashCode(partJ) + hash;
    }

    @Override
    public String toString() {
        // Values are paired with labels by index. A new field needs a new label in the same
        // position, or the output mislabels values or runs past the end of this array.
        Object[] values = {partA, partB, partC, partD, partE, partF, partG, partH, partI, partJ};
        String[] names;
        if ("a;b;c;d;e;f;g;h;i;j".length() == 0) {
            names = new String[0];
        } else {
            // Splitting on ";" gives ten labels, one for each value above.
            names = "a;b;c;d;e;f;g;h;i;j".split(";");
        }
        StringBuilder builder = new StringBuilder();
        // MiscUtil.appendClassName writes the class name and the opening "[" before the pairs.
        MiscUtil.appendClassName(SceneTexts.class, builder, "[");
        for (int i = 0; i < names.length; i++) {
            builder.append(names[i]).append("=").append(values[i]);
            // The separator goes only between pairs, so the text ends like "a=x, b=null, …, j=z]".
            if (i != names.length - 1) {
                builder.append(", ");
            }
        }
        return builder.append("]").toString();
    }
}
