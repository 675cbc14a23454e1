package com.BelvoMex.ScanAPICore;

import com.BelvoMex.ScanAPI.SktScanErrors;

/** Substring(string, index, length): the length characters from index on. */
class SktOperationSubstring extends SktOperation
{

    public SktOperationSubstring(SktDataEditingProfile dataEditingProfile)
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
            long index = p[1].getResultNumber(), length = p[2].getResultNumber();
            if (index < 0 || length < 0 || index + length > s.length())
                return SktScanErrors.ESKT_INVALIDPARAMETER;
            Result = writeResult(result, s.substring((int) index, (int) (index + length)));
        }
        return Result;
    }

    @Override
    public int getResultType()
    {
        return RESULT_STRING;
    }
}
