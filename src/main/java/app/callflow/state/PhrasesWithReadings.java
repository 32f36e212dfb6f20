/*
 * Holds sixteen strings as one value with field-by-field equality. equals, hashCode and toString
 * all walk the fields in declaration order, partA through partP, so adding, removing or reordering
 * a field means changing all three methods together, or equal objects could hash apart or print
 * under the wrong label.
 */
package app.callflow.state;

import java.util.Objects;

import app.actions.MiscUtil;

public final class PhrasesWithReadings extends MapPutHelper {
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
    public final String partK;
    public final String partL;
    public final String partM;
    public final String partN;
    public final String partO;
    public final String partP;

    /**
     * Stores each argument in the field of the same letter with no checks, so any part may be null
     * and later compares, hashes and prints as null.
     */
    public PhrasesWithReadings(String partA, String partB, String partC, String partD, String partE, String partF, String partG, String partH, String partI, String partJ, String partK, String partL, String partM, String partN, String partO, String partP) {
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
        this.partK = partK;
        this.partL = partL;
        this.partM = partM;
        this.partN = partN;
        this.partO = partO;
        this.partP = partP;
    }

    @Override
    public boolean equals(Object o) {
        // A null argument fails instanceof and gives false; no identity check comes first, so an
        // object equals itself only by comparing all sixteen parts.
        if (!(o instanceof PhrasesWithReadings)) return false;
        PhrasesWithReadings sixteenthPart = (PhrasesWithReadings) o;
        // Objects.equals counts two null parts as equal, so two instances built from the same
        // sixteen arguments, nulls included, compare equal.
        return Objects.equals(partA, sixteenthPart.partA) && Objects.equals(partB, sixteenthPart.partB) && Objects.equals(partC, sixteenthPart.partC) && Objects.equals(partD, sixteenthPart.partD) && Objects.equals(partE, sixteenthPart.partE) && Objects.equals(partF, sixteenthPart.partF) && Objects.equals(partG, sixteenthPart.partG) && Objects.equals(partH, sixteenthPart.partH) && Objects.equals(partI, sixteenthPart.partI) && Objects.equals(partJ, sixteenthPart.partJ) && Objects.equals(partK, sixteenthPart.partK) && Objects.equals(partL, sixteenthPart.partL) && Objects.equals(partM, sixteenthPart.partM) && Objects.equals(partN, sixteenthPart.partN) && Objects.equals(partO, sixteenthPart.partO) && Objects.equals(partP, sixteenthPart.partP);
    }

    @Override
    public int hashCode() {
        // partA seeds the value times 31, partB through partO are folded in by MiscUtil.mixHash
        // with factor 31, and partP is added last with no multiplication, the same order equals
        // compares them.
        int hash = Objects.hashCode(partA) * 31;
        hash = MiscUtil.mixHash(hash, 31, partB);
        hash = MiscUtil.mixHash(hash, 31, partC);
        hash = MiscUtil.mixHash(hash, 31, partD);
        hash = MiscUtil.mixHash(hash, 31, partE);
        hash = MiscUtil.mixHash(hash, 31, partF);
        hash = MiscUtil.mixHash(hash, 31, partG);
        hash = MiscUtil.mixHash(hash, 31, partH);
        hash = MiscUtil.mixHash(hash, 31, partI);
        hash = MiscUtil.mixHash(hash, 31, partJ);
        hash = MiscUtil.mixHash(hash, 31, partK);
        hash = MiscUtil.mixHash(hash, 31, partL);
        hash = MiscUtil.mixHash(hash, 31, partM);
        hash = MiscUtil.mixHash(hash, 31, partN);
        hash = MiscUtil.mixHash(hash, 31, partO);
        return Objects.hashCode(partP) + hash;
    }

    @Override
    public String toString() {
        // values and the split labels pair by index, label a with partA through label p with
        // partP; a label without a value would throw ArrayIndexOutOfBoundsException.
        Object[] values = {partA, partB, partC, partD, partE, partF, partG, partH, partI, partJ, partK, partL, partM, partN, partO, partP};
        String[] names;
        if ("a;b;c;d;e;f;g;h;i;j;k;l;m;n;o;p".length() == 0) {
            names = new String[0];
        } else {
            names = "a;b;c;d;e;f;g;h;i;j;k;l;m;n;o;p".split(";");
        }
        StringBuilder builder = new StringBuilder();
        MiscUtil.appendClassName(PhrasesWithReadings.class, builder, "[");
        for (int i = 0; i < names.length; i++) {
            // A null part prints as the text null; with only partA set to x, the entries read a=x,
            // b=null and so on up to p=null.
            builder.append(names[i]).append("=").append(values[i]);
            if (i != names.length - 1) {
                builder.append(", ");
            }
        }
        return builder.append("]").toString();
    }
}
