package com.BelvoMex.ScanAPICore;

import com.BelvoMex.ScanAPI.SktScanErrors;

/** Replace(string, old, new): each occurrence of old replaced by new. */
class SktOperationReplace extends SktOperation
{

    public SktOperationReplace(SktDataEditingProfile dataEditingProfile)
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
        return checkParameters("sss");
    }

    @Override
    public long run(SktOperationResult[] result)
    {
        SktOperationResult p[] = new SktOperationResult[3];
        long Result = runParameters(p);
        if (SktScanErrors.SKTSUCCESS(Result)) {
            if (p[1].getResultString().length() == 0)
                return SktScanErrors.ESKT_INVALIDPARAMETER;
            Result = writeResult(result, p[0].getResultString().replace(p[1].getResultString(), p[2].getResultString()));
        }
        return Result;
    }

    @Override
    public int getResultType()
    {
        return RESULT_STRING;
    }
}
