package com.BelvoMex.ScanAPICore;

/** The result of an operation: a string or a number. */
class SktOperationResult
{
    private String _string;
    private long _number;

    public long WriteResult(String result)
    {
        if (result == null)
            return -18; // invalid pointer
        _string = result;
        return 0;
    }

    public long WriteResult(long result)
    {
        _string = null;
        _number = result;
        return 0;
    }

    public String getResultString()
    {
        return _string;
    }

    public long getResultNumber()
    {
        return _number;
    }
}
