package com.BelvoMex.ScanAPICore;

import com.BelvoMex.ScanAPI.SktScanErrors;

/** ReplaceNonPrintableCharacters(string, replacement): each control character replaced by replacement. */
class SktOperationReplaceNonPrintableCharacters extends SktOperation
{

    public SktOperationReplaceNonPrintableCharacters(SktDataEditingProfile dataEditingProfile)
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
        return checkParameters("ss");
    }

    @Override
    public long run(SktOperationResult[] result)
    {
        SktOperationResult p[] = new SktOperationResult[2];
        long Result = runParameters(p);
        if (SktScanErrors.SKTSUCCESS(Result)) {
            StringBuilder s = new StringBuilder();
            for (char c : p[0].getResultString().toCharArray()) {
                if (Character.isISOControl(c))
                    s.append(p[1].getResultString());
                else
                    s.append(c);
            }
            Result = writeResult(result, s.toString());
        }
        return Result;
    }

    @Override
    public int getResultType()
    {
        return RESULT_STRING;
    }
}
