/*
 * Holds one event task: the task id, the package and service it belongs to, and its trigger type,
 * period, waiting time and Wi-Fi and battery needs. fromJsonObject and toJsonObject use the same
 * eight JSON keys, so the output of one can be read back by the other. Equality and hashing look
 * only at package and service name, so two tasks for the same service with different ids or
 * timings count as duplicates in sets and maps.
 */
package com.huawei.nb.searchmanager.observer;

import com.huawei.nb.searchmanager.utils.logger.DSLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * EventTask class
 */
public class EventTask {
    private int taskId;
    private String packageName;
    private String serviceName;
    private int triggerType;
    private int period;
    private int waitingTime;
    private boolean isNeedWifi;
    private boolean isNeedBattery;

    /**
     * construction
     */
    public EventTask(int taskId, String packageName, String serviceName, int triggerType, int period, int waitingTime,
        boolean isNeedWifi, boolean isNeedBattery) {
        this.taskId = taskId;
        this.packageName = packageName;
        this.serviceName = serviceName;
        this.triggerType = triggerType;
        this.period = period;
        this.waitingTime = waitingTime;
        this.isNeedWifi = isNeedWifi;
        this.isNeedBattery = isNeedBattery;
    }

    /**
     * construction
     */
    public EventTask(String packageName, String serviceName) {
        // Only the two names are set; taskId, triggerType, period and waitingTime stay 0 and both
        // flags stay false, which is enough for equals and hashCode.
        this.packageName = packageName;
        this.serviceName = serviceName;
    }

    /**
     * construction
     */
    public EventTask() {
    }

    public int getTaskId() {
        return taskId;
    }

    public void setTaskId(int taskId) {
        this.taskId = taskId;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public int getPeriod() {
        return period;
    }

    public void setPeriod(int period) {
        this.period = period;
    }

    public int getTriggerType() {
        return triggerType;
    }

    public void setTriggerType(int triggerType) {
        this.triggerType = triggerType;
    }

    public int getWaitingTime() {
        return waitingTime;
    }

    public void setWaitingTime(int waitingTime) {
        this.waitingTime = waitingTime;
    }

    public boolean isNeedWifi() {
        return isNeedWifi;
    }

    public void setNeedWifi(boolean needWifi) {
        isNeedWifi = needWifi;
    }

    public boolean isNeedBattery() {
        return isNeedBattery;
    }

    public void setNeedBattery(boolean needBattery) {
        isNeedBattery = needBattery;
    }

    /**
     * transform JSONObject to EventTask
     */
    public EventTask fromJsonObject(JSONObject jsonObj) {
        // A null object leaves every field unchanged and returns this same instance.
        if (jsonObj == null) {
            return this;
        }
        // The fields are set one by one in key order, so a missing or mistyped key stops the loop
        // at that key. For example, if "period" is absent, then taskId, the names and triggerType
        // are already set, while period, waitingTime and both flags keep their old values.
        try {
            setTaskId(jsonObj.getInt("taskId"));
            setPackageName(jsonObj.getString("packageName"));
            setServiceName(jsonObj.getString("serviceName"));
            setTriggerType(jsonObj.getInt("triggerType"));
            setPeriod(jsonObj.getInt("period"));
            setWaitingTime(jsonObj.getInt("waitingTime"));
            setNeedWifi(jsonObj.getBoolean("isNeedWifi"));
            setNeedBattery(jsonObj.getBoolean("isNeedBattery"));
        } catch (JSONException | IllegalArgumentException err) {
            // The error is only logged and the partly filled object is still returned, so callers
            // cannot tell a full read from a partial one.
            DSLog.et("GlobalSearchTaskInfo", "fromJsonObj err: %s", err.getMessage());
        }
        return this;
    }

    /**
     * transform EventTask to JSONObject
     */
    public JSONObject toJsonObject() {
        // Android's JSONObject.put removes the key when the value is null, so a task with a null
        // name produces JSON that fromJsonObject cannot fully read back.
        JSONObject result = new JSONObject();
        try {
            result.put("taskId", getTaskId());
            result.put("packageName", getPackageName());
            result.put("serviceName", getServiceName());
            result.put("triggerType", getTriggerType());
            result.put("period", getPeriod());
            result.put("waitingTime", getWaitingTime());
            result.put("isNeedWifi", isNeedWifi());
            result.put("isNeedBattery", isNeedBattery());
        } catch (JSONException err) {
            DSLog.et("GlobalSearchTaskInfo", "toJsonObj err: %s", err.getMessage());
        }
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }

        // The class check above already guarantees this, so the cast cannot fail.
        if (obj instanceof EventTask) {
            EventTask receiver = (EventTask) obj;
            // Only packageName and serviceName take part, matching hashCode. A task with
            // either name null is never equal to another task.
            if (receiver.getPackageName() == null || receiver.getServiceName() == null
                || this.packageName == null || this.serviceName == null) {
                return false;
            }
            return this.packageName.equals(receiver.getPackageName())
                && this.serviceName.equals(receiver.getServiceName());
        }
        return false;
    }

    @Override
    public int hashCode() {
        // The hash is built from the two names only, with a null name counting as 0. With both
        // names null the result is 31 * (31 * 7) = 6727.
        int result = 7;
        result = 31 * result + (packageName == null ? 0 : packageName.hashCode());
        return 31 * result + (serviceName == null ? 0 : serviceName.hashCode());
    }
}
