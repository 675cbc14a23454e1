package com.BelvoMex.ScanAPICore;

import com.BelvoMex.ScanAPI.SktScanErrors;
import com.BelvoMex.ScanAPIFactory.BuildConfig;

/** Debug traces of failing results, in debug builds. */
class SktDebug
{
    /** Returns result; a debug build prints the expression that failed with it. */
    public static long DBGSKT_EVAL(long result, String expressionText)
    {
        if (BuildConfig.DEBUG && !SktScanErrors.SKTSUCCESS(result))
            System.err.println("ScanAPICore: " + expressionText + " failed with " + result);
        return result;
    }
}
