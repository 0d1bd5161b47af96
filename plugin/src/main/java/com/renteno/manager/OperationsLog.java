/*
 * Read-only view of the operation log for the web API: getLogs passes page and page size unchanged
 * to DataManager, and getTotal returns its full entry count.
 */
package com.renteno.manager;

import com.renteno.RenteNo;
import com.renteno.data.DataManager;
import com.renteno.data.OperationLog;

import java.util.List;

/**
 * 操作日志（供Web界面分页查看）
 */
public class OperationsLog {

    private final DataManager dataManager;

    public OperationsLog(RenteNo plugin, DataManager dataManager) {
        this.dataManager = dataManager;
    }

    public List<OperationLog> getLogs(int page, int pageSize) {
        return dataManager.getLogs(page, pageSize);
    }

    public int getTotal() {
        return dataManager.getTotalLogs();
    }
}
