package com.BelvoMex.ScanAPICore;

import com.BelvoMex.ScanAPI.SktScanErrors;

/** FindFirstFromIndex(string, search, index): the index of the first search at or after index. */
class SktOperationFindFirstFromIndex extends SktOperation
{

    public SktOperationFindFirstFromIndex(SktDataEditingProfile dataEditingProfile)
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
        return checkParameters("ssn");
    }

    @Override
    public long run(SktOperationResult[] result)
    {
        SktOperationResult p[] = new SktOperationResult[3];
        long Result = runParameters(p);
        if (SktScanErrors.SKTSUCCESS(Result)) {
            String s = p[0].getResultString();
            long index = p[2].getResultNumber();
            if (index < 0 || index >= s.length())
                return SktScanErrors.ESKT_INVALIDPARAMETER;
            int found = s.indexOf(p[1].getResultString(), (int) index);
            Result = found < 0 ? SktScanErrors.ESKT_NOTFOUND : writeResult(result, Long.valueOf(found));
        }
        return Result;
    }

    @Override
    public int getResultType()
    {
        return RESULT_NUMBER;
    }
}
