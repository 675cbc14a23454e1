package com.BelvoMex.ScanAPICore;

import com.BelvoMex.ScanAPI.SktScanErrors;

/** MakeUpperCase(string): the string in upper case. */
class SktOperationMakeUpperCase extends SktOperation
{

    public SktOperationMakeUpperCase(SktDataEditingProfile dataEditingProfile)
    {
        super(dataEditingProfile);
    }

    @Override
    public long getParameterCount()
    {
        return 1;
    }

    @Override
    public boolean checkIfParametersAreCorrect()
    {
        return checkParameters("s");
    }

    @Override
    public long run(SktOperationResult[] result)
    {
        SktOperationResult p[] = new SktOperationResult[1];
        long Result = runParameters(p);
        if (SktScanErrors.SKTSUCCESS(Result)) {
            Result = writeResult(result, p[0].getResultString().toUpperCase());
        }
        return Result;
    }

    @Override
    public int getResultType()
    {
        return RESULT_STRING;
    }
}
