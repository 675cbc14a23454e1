package com.BelvoMex.ScanAPICore;

import com.BelvoMex.ScanAPI.SktScanErrors;

/** TruncateAfterIndex(string, index): the string up to the character at index, which stays. */
class SktOperationTruncateAfterIndex extends SktOperation
{

    public SktOperationTruncateAfterIndex(SktDataEditingProfile dataEditingProfile)
    {
        super(dataEditingProfile);
    }

    @Override
    public long getParameterCount()
    {
        return 2;
    }

    @Override
    public boolean checkIfParametersAreCorrect()
    {
        return checkParameters("sn");
    }

    @Override
    public long run(SktOperationResult[] result)
    {
        SktOperationResult p[] = new SktOperationResult[2];
        long Result = runParameters(p);
        if (SktScanErrors.SKTSUCCESS(Result)) {
            String s = p[0].getResultString();
            long index = p[1].getResultNumber();
            if (index < 0 || index >= s.length())
                return SktScanErrors.ESKT_INVALIDPARAMETER;
            Result = writeResult(result, s.substring(0, (int) index + 1));
        }
        return Result;
    }

    @Override
    public int getResultType()
    {
        return RESULT_STRING;
    }
}
