package com.BelvoMex.ScanAPICore;

import com.BelvoMex.ScanAPI.SktScanErrors;

/** EscapeCharacter(code): the one character with that code, e.g. 13 for a carriage return. */
class SktOperationEscapeCharacter extends SktOperation
{

    public SktOperationEscapeCharacter(SktDataEditingProfile dataEditingProfile)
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
        return checkParameters("n");
    }

    @Override
    public long run(SktOperationResult[] result)
    {
        SktOperationResult p[] = new SktOperationResult[1];
        long Result = runParameters(p);
        if (SktScanErrors.SKTSUCCESS(Result)) {
            long code = p[0].getResultNumber();
            if (code < 0 || code > Character.MAX_VALUE)
                return SktScanErrors.ESKT_INVALIDPARAMETER;
            Result = writeResult(result, String.valueOf((char) code));
        }
        return Result;
    }

    @Override
    public int getResultType()
    {
        return RESULT_STRING;
    }
}
