package com.BelvoMex.ScanAPICore;

import com.BelvoMex.ScanAPI.SktScanErrors;

/** TruncateFromBeginning(string, count): the string less its first count characters. */
class SktOperationTruncateFromBeginning extends SktOperation
{

    public SktOperationTruncateFromBeginning(SktDataEditingProfile dataEditingProfile)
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
            long count = p[1].getResultNumber();
            if (count < 0 || count > s.length())
                return SktScanErrors.ESKT_INVALIDPARAMETER;
            Result = writeResult(result, s.substring((int) count));
        }
        return Result;
    }

    @Override
    public int getResultType()
    {
        return RESULT_STRING;
    }
}
