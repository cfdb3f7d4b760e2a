/*
 * Holds one OBD configuration as four lists: pre-init requests, support tests, head groups of pid
 * bodies, and computers (DeviceItem entries). The lists are filled in one of two ways:
 * readFromJson builds them from a JSON object, or execForMini builds a hard-coded set.
 * readFromJson replaces each list with a new one and hands each array element to that element
 * type's own readFromJson, or to the DeviceItem constructor. toString prints the four lists as
 * labelled sections. Both filling paths leave every list non-null, but an instance made with the
 * default constructor has all four lists null until one of them runs.
 */
package org.brineto.enerfy.obd;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.brineto.enerfy.model.JSONSerializable;

/**
 * дополнительная сущность для работы с json-конфигами
 */
public class OBDExecution implements JSONSerializable {
    //region Static

    public static OBDExecution execForMini () {
        // Builds a configuration with one pre-init request, one head holding four mode 01 pid
        // bodies, and no tests or computers.
        OBDExecution result = new OBDExecution();

        // The null formula makes calcResponse return null for this request even after a good
        // response, because it only evaluates non-empty formulas.
        PidPreInit preInit = new PidPreInit((byte) 0x09, (byte) 0x02, null, 0);
        PidBody body1 = new PidBody((byte) 0x01, (byte) 0x0D, "A", 0); //скорость
        // Worked example: with averaged bytes A=26 and B=248, the formula gives 26*256+248 = 6904.
        PidBody body2 = new PidBody((byte) 0x01, (byte) 0x0C, "(A*256)+B", 0); // обороты двигателя
        // Combines four bytes into one 32-bit value and scales it by 0.01. For example, A=B=0,
        // C=1, D=44 gives 300*0.01 = 3.0, and calcResponse then truncates that to 3.
        PidBody body3 = new PidBody((byte) 0x01, (byte) 0x10, "((A*16777216)+(B*65536)+(C*256)+D)*0.01", 0); //расход воздуха
        PidBody body4 = new PidBody((byte) 0x01, (byte) 0x04, "((A*256)+B)*0.01", 0); // нагрузка на двигатель

        ArrayList<PidPreInit> preInits = new ArrayList<>();
        preInits.add(preInit);
        ArrayList<PidHead> heads = new ArrayList<>();
        // The four-argument constructor creates the empty pids list that getPids().addAll fills
        // below. The no-arg PidHead constructor would leave that list null.
        PidHead head = new PidHead(0,"Customized", 0, 0);
        List<PidBody> bodies = new ArrayList<>();

        heads.add(head);
        bodies.add(body1);
        bodies.add(body2);
        bodies.add(body3);
        bodies.add(body4);
        head.getPids().addAll(bodies);

        result.mPidPreInits = preInits;
        // Empty rather than null lists, so toString and callers can iterate tests and computers
        // without null checks.
        result.mPidTests = new ArrayList<PidTest>();
        result.mPidHeads = heads;
        result.mComputers = new ArrayList<DeviceItem>();

        return result;
    }

    //endregion

    //region Fields

    private ArrayList<PidPreInit> mPidPreInits;
    /**
     * Each list is replaced as a whole by the setters and by readFromJson, never merged.
     */
    private ArrayList<PidTest> mPidTests; // тесты поддерживаемых режимов/pid'ов
    private ArrayList<PidHead> mPidHeads;
    private ArrayList<DeviceItem> mComputers;

    //endregion

    //region Methods

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();

        result.append("[PidPreInits]\n");
        // Pre-init, head and test strings each end with their own newline, so every entry lands on
        // its own " > " line.
        for (int i = 0; i < this.mPidPreInits.size(); i++){
            result.append(String.format(" > %s", this.mPidPreInits.get(i).toString()));
        }
        result.append("\n");
        result.append("[PidHeads]\n");
        for (int i = 0; i < this.mPidHeads.size(); i++){
            result.append(String.format(" > %s", this.mPidHeads.get(i).toString()));
        }
        result.append("\n");
        result.append("[PidTests]\n");
        for (int i = 0; i < this.mPidTests.size(); i++){
            result.append(String.format(" > %s", this.mPidTests.get(i).toString()));
        }
        result.append("\n");
        result.append("[Computers]\n");
        for (int i = 0; i < this.mComputers.size(); i++){
            result.append(String.format(" > %s", this.mComputers.get(i).toString()));
        }
        result.append("\n");

        return result.toString();
    }

    //endregion

    //region Properties

    public ArrayList<PidPreInit> getPidPreInits () {
        return mPidPreInits;
    }

    public void setPidPreInits (ArrayList<PidPreInit> pidPreInits) {
        this.mPidPreInits = pidPreInits;
    }

    public ArrayList<PidTest> getPidTests () {
        return mPidTests;
    }

    public void setPidTests (ArrayList<PidTest> pidTests) {
        this.mPidTests = pidTests;
    }

    public ArrayList<PidHead> getPidHeads () {
        return mPidHeads;
    }

    public void setPidHeads (ArrayList<PidHead> pidHeads) {
        this.mPidHeads = pidHeads;
    }

    /**
     * Returns the field itself, so callers that modify the returned list change this
     * configuration.
     */
    public List<DeviceItem> getComputers() {
        return this.mComputers;
    }

    public void setComputers(ArrayList<DeviceItem> items) {
        this.mComputers = items;
    }

    //endregion

    //region JSONSerializable implementation

    public void readFromJson (JSONObject jsonData) throws JSONException {
        // Every one of the four keys must be present as an array, or getJSONArray throws
        // JSONException. Lists that were already replaced before the throw keep their new
        // contents.
        JSONArray pidsNode = jsonData.getJSONArray("pidPreInits");

        this.mPidPreInits = new ArrayList<PidPreInit>();
        for (int i = 0; i < pidsNode.length(); i++) {
            JSONObject pidNode = pidsNode.getJSONObject(i);
            PidPreInit pidPreInit = new PidPreInit();
            pidPreInit.readFromJson(pidNode);
            this.mPidPreInits.add(pidPreInit);
        }

        pidsNode = jsonData.getJSONArray("pidTests");

        this.mPidTests = new ArrayList<PidTest>();
        for (int i = 0; i < pidsNode.length(); i++) {
            JSONObject pidNode = pidsNode.getJSONObject(i);
            PidTest pidPreInit = new PidTest();
            pidPreInit.readFromJson(pidNode);
            this.mPidTests.add(pidPreInit);
        }

        pidsNode = jsonData.getJSONArray("pidHeads");

        this.mPidHeads = new ArrayList<PidHead>();
        for (int i = 0; i < pidsNode.length(); i++) {
            JSONObject pidNode = pidsNode.getJSONObject(i);
            PidHead pidHead = new PidHead();
            pidHead.readFromJson(pidNode);
            this.mPidHeads.add(pidHead);
        }

        pidsNode = jsonData.getJSONArray("computers");

        this.mComputers = new ArrayList<DeviceItem>();
        for (int i = 0; i < pidsNode.length(); i++) {
            JSONObject pidNode = pidsNode.getJSONObject(i);
            // Computers are parsed through the DeviceItem constructor rather than a readFromJson
            // call on an empty instance.
            DeviceItem device = new DeviceItem(pidNode);
            this.mComputers.add(device);
        }
    }

    @Override
    public JSONObject writeToJson () throws JSONException {
        JSONObject result = new JSONObject();

        return result;
    }

    //endregion
}
