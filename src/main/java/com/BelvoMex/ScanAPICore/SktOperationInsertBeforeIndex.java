package com.BelvoMex.ScanAPICore;

import com.BelvoMex.ScanAPI.SktScanErrors;

/** InsertBeforeIndex(string, index, text): text inserted before the character at index. */
class SktOperationInsertBeforeIndex extends SktOperation
{

    public SktOperationInsertBeforeIndex(SktDataEditingProfile dataEditingProfile)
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
            Result = writeResult(result, s.substring(0, (int) index) + p[2].getResultString() + s.substring((int) index));
        }
        return Result;
    }

    @Override
    public int getResultType()
    {
        return RESULT_STRING;
    }
}
