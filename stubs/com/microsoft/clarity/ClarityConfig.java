/*
 * Stand-in for the Microsoft Clarity configuration (com.microsoft.clarity:clarity), because the
 * Clarity SDK can't be had here. Holds the project id, user id and log level the app sets.
 */
package com.microsoft.clarity;

import com.microsoft.clarity.models.LogLevel;

public class ClarityConfig {

    private final String projectId;
    private String userId;
    private LogLevel logLevel;

    public ClarityConfig(String projectId) {
        this.projectId = projectId;
    }

    public String getProjectId() {
        return projectId;
    }

    public String getUserId() {
        return userId;
    }

    public LogLevel getLogLevel() {
        return logLevel;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setLogLevel(LogLevel logLevel) {
        this.logLevel = logLevel;
    }

}
