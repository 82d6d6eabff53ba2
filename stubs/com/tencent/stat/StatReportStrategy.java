// Stand-in for Tencent MTA's report strategies (com.tencent.stat.StatReportStrategy, not served).
package com.tencent.stat;

public enum StatReportStrategy {
    /**
     * Only PERIOD of MTA's strategies.
     */
    PERIOD
}
