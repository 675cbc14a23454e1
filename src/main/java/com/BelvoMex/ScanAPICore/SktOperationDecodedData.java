package com.BelvoMex.ScanAPICore;

import com.BelvoMex.ScanAPI.SktScanErrors;

/** DecodedData(): the decoded data of the scan being edited. */
class SktOperationDecodedData extends SktOperation
{

    public SktOperationDecodedData(SktDataEditingProfile dataEditingProfile)
    {
        super(dataEditingProfile);
    }

    @Override
    public long getParameterCount()
    {
        return 0;
    }

    @Override
    public boolean checkIfParametersAreCorrect()
    {
        return checkParameters("");
    }

    @Override
    public long run(SktOperationResult[] result)
    {
        SktOperationResult p[] = new SktOperationResult[0];
        long Result = runParameters(p);
        if (SktScanErrors.SKTSUCCESS(Result)) {
            Result = writeResult(result, _dataEditingProfile.getDecodedData());
        }
        return Result;
    }

    @Override
    public int getResultType()
    {
        return RESULT_STRING;
    }
}
