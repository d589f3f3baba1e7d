package com.dravibex.iwop.db;

/**
 * One row of the "storage" table. Field names follow its columns, and TDataStorageDbManager binds
 * them in this order.
 */
public class StorageBean {
    public String FServerId;
    public String FUserId;
    public String FAppId;
    public String FTenantId;
    public String FKey;
    public String FData;

    public StorageBean(String serverId, String userId, String appId, String tenantId, String key, String data) {
        this.FServerId = serverId;
        this.FUserId = userId;
        this.FAppId = appId;
        this.FTenantId = tenantId;
        this.FKey = key;
        this.FData = data;
    }
}
