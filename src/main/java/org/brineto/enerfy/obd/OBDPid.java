/*
 * Represents one OBD request (a mode byte and a pid byte) together with a formula that turns
 * averaged response bytes into a value. Callers pass each good answer to the five-argument
 * setResponse, which increments a counter and adds each supplied byte (A to D) to its running sum.
 * calcResponse divides each sum by that counter and evaluates the formula with javaluator's
 * DoubleEvaluator, binding the results to variables A to D. reset clears the attempt index, flag,
 * counter, text and sums before a new round. Try count, delay and try index are stored for callers
 * that drive the retries.
 */
package org.brineto.enerfy.obd;

import com.fathzer.soft.javaluator.DoubleEvaluator;
import com.fathzer.soft.javaluator.StaticVariableSet;

/**
 * OBD pid (режим и номер) с формулой расчёта значения по ответам
 */
public class OBDPid implements Cloneable {
    //region Fields

    protected byte mMode;
    protected byte mPid;
    protected String mFormula;
    protected int mTryCount;
    protected int mDelay;
    protected int mTryIx;
    protected boolean mGoodResponse;
    /**
     * Counts every five-argument setResponse call and divides every sum, even a byte that was null
     * in some calls. For example, A=10 and A=20 plus a third call with A null gives 30/3 = 10.
     */
    private int mResponseCount;

    private String mResponse;
    /**
     * A sum stays null until the first non-null value for its byte arrives.
     */
    private Integer mSumA;
    private Integer mSumB;
    private Integer mSumC;
    private Integer mSumD;

    //endregion

    public OBDPid (byte mode, byte pid, String formula, int tryCount) {
        this.mMode = mode;
        this.mPid = pid;
        this.mFormula = formula;
        this.mTryCount = tryCount;
        this.mDelay = 0;

        this.mTryIx = 0;
        this.mGoodResponse = false;
        this.mResponseCount = 0;
        this.mResponse = null;
        this.mSumA = null;
        this.mSumB = null;
        this.mSumC = null;
        this.mSumD = null;
    }

    public OBDPid () {
        // Defaults: mode 0, pid 0, empty formula, one try.
        this((byte) 0, (byte) 0, "", 1);
    }

    public OBDPid clone() {
        // Produces a plain OBDPid even when called on a subclass, so subclass fields such as names
        // are not carried over. mTryIx is not copied and stays 0. Strings and Integers are
        // immutable, so the two copies share them without interfering.
        OBDPid result = new OBDPid();
        result.mMode = this.mMode;
        result.mPid = this.mPid;
        result.mFormula = this.mFormula;
        result.mTryCount = this.mTryCount;
        result.mDelay = this.mDelay;
        result.mGoodResponse = this.mGoodResponse;
        result.mResponseCount = this.mResponseCount;
        result.mResponse = this.mResponse;
        result.mSumA = this.mSumA;
        result.mSumB = this.mSumB;
        result.mSumC = this.mSumC;
        result.mSumD = this.mSumD;

        return result;
    }

    public String getResponse () {
        return this.mResponse;
    }

    /**
     * Stores only the text; unlike the five-argument overload it neither marks the response good
     * nor counts it.
     */
    public void setResponse (String val) {
        this.mResponse = val;
    }

    public byte getMode () {
        return this.mMode;
    }

    public byte getPid () {
        return this.mPid;
    }

    public String getFormula () {
        return this.mFormula;
    }

    public void setFormula (String value) {
        this.mFormula = value;

        initFormula();
    }

    public int getTryCount () {
        return this.mTryCount;
    }

    public void setTryCount (int value) {
        this.mTryCount = value;
    }

    public int getDelay () {
        return this.mDelay;
    }

    public void setDelay (int value) {
        this.mDelay = value;
    }

    public int getTryIx () {
        return this.mTryIx;
    }

    public void setTryIx (int value) {
        this.mTryIx = value;
    }

    public boolean getGoodResponse () {
        return this.mGoodResponse;
    }

    public void setGoodResponse (boolean value) {
        this.mGoodResponse = value;
    }

    public void reset () {
        this.mTryIx = 0;
        this.mGoodResponse = false;

        this.mResponseCount = 0;
        this.mResponse = null;
        this.mSumA = null;
        this.mSumB = null;
        this.mSumC = null;
        this.mSumD = null;
    }

    public void setResponse (String response, Integer A, Integer B, Integer C, Integer D) {
        this.mResponse = response;
        // The response is counted as good even when all four bytes are null, in which case every
        // average becomes 0.
        this.mGoodResponse = true;
        this.mResponseCount++;

        if ((this.mSumA != null) && (A != null))
            this.mSumA += A;
        else if ((this.mSumA == null) && (A != null)) {
            this.mSumA = A;
        }
        if ((this.mSumB != null) && (B != null))
            this.mSumB += B;
        else if ((this.mSumB == null) && (B != null)) {
            this.mSumB = B;
        }
        if ((this.mSumC != null) && (C != null))
            this.mSumC += C;
        else if ((this.mSumC == null) && (C != null)) {
            this.mSumC = C;
        }
        if ((this.mSumD != null) && (D != null))
            this.mSumD += D;
        else if ((this.mSumD == null) && (D != null)) {
            this.mSumD = D;
        }
    }

    public Integer calcResponse () {
        // Returns null when no good response has arrived since the last reset.
        if (!this.mGoodResponse) {
            return null;
        }
        // Integer division truncates: sums of 25 over 2 responses give 12. Missing bytes are
        // treated as 0.
        int avgA = (this.mSumA != null) ? this.mSumA / this.mResponseCount : 0;
        int avgB = (this.mSumB != null) ? this.mSumB / this.mResponseCount : 0;
        int avgC = (this.mSumC != null) ? this.mSumC / this.mResponseCount : 0;
        int avgD = (this.mSumD != null) ? this.mSumD / this.mResponseCount : 0;
        Integer result = null;

        // A null or empty formula yields null even after good responses.
        if (this.mFormula != null && !this.mFormula.equals("")) {
            DoubleEvaluator parser = new DoubleEvaluator();
            StaticVariableSet<Double> var = new StaticVariableSet<Double>();
            Double tempResult;
            String formula;

            formula = this.mFormula;
            var.set("A", (double) avgA);
            var.set("B", (double) avgB);
            var.set("C", (double) avgC);
            var.set("D", (double) avgD);

            tempResult = parser.evaluate(formula, var);

            // intValue truncates toward zero, so 3.99 becomes 3 and -3.99 becomes -3.
            result = new Integer(tempResult.intValue());
        }

        return result;
    }

    private void initFormula () {
        // TODO: calculated formula.
    }
}
