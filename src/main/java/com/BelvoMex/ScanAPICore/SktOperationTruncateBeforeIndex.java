package com.BelvoMex.ScanAPICore;

import com.BelvoMex.ScanAPI.SktScanErrors;

/** TruncateBeforeIndex(string, index): the string from the character at index on. */
class SktOperationTruncateBeforeIndex extends SktOperation
{

    public SktOperationTruncateBeforeIndex(SktDataEditingProfile dataEditingProfile)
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
            Result = writeResult(result, s.substring((int) index));
        }
        return Result;
    }

    @Override
    public int getResultType()
    {
        return RESULT_STRING;
    }
}
