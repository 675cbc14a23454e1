package com.BelvoMex.ScanAPICore;

import com.BelvoMex.ScanAPI.SktScanErrors;

/** Extract(string, start, end): the characters from index start to index end, both included. */
class SktOperationExtract extends SktOperation
{

    public SktOperationExtract(SktDataEditingProfile dataEditingProfile)
    {
        super(dataEditingProfile);
    }

    @Override
    public long getParameterCount()
    {
        return 3;
    }

    @Override
    public boolean checkIfParametersAreCorrect()
    {
        return checkParameters("snn");
    }

    @Override
    public long run(SktOperationResult[] result)
    {
        SktOperationResult p[] = new SktOperationResult[3];
        long Result = runParameters(p);
        if (SktScanErrors.SKTSUCCESS(Result)) {
            String s = p[0].getResultString();
            long start = p[1].getResultNumber(), end = p[2].getResultNumber();
            if (start < 0 || end < start || end >= s.length())
                return SktScanErrors.ESKT_INVALIDPARAMETER;
            Result = writeResult(result, s.substring((int) start, (int) end + 1));
        }
        return Result;
    }

    @Override
    public int getResultType()
    {
        return RESULT_STRING;
    }
}
