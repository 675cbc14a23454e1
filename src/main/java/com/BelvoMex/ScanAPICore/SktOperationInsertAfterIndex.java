package com.BelvoMex.ScanAPICore;

import com.BelvoMex.ScanAPI.SktScanErrors;

/** InsertAfterIndex(string, index, text): text inserted after the character at index. */
class SktOperationInsertAfterIndex extends SktOperation
{

    public SktOperationInsertAfterIndex(SktDataEditingProfile dataEditingProfile)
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
        return checkParameters("sns");
    }

    @Override
    public long run(SktOperationResult[] result)
    {
        SktOperationResult p[] = new SktOperationResult[3];
        long Result = runParameters(p);
        if (SktScanErrors.SKTSUCCESS(Result)) {
            String s = p[0].getResultString();
            long index = p[1].getResultNumber();
            if (index < 0 || index >= s.length())
                return SktScanErrors.ESKT_INVALIDPARAMETER;
            Result = writeResult(result, s.substring(0, (int) index + 1) + p[2].getResultString() + s.substring((int) index + 1));
        }
        return Result;
    }

    @Override
    public int getResultType()
    {
        return RESULT_STRING;
    }
}
