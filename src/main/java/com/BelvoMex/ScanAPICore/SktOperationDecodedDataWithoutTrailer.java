package com.BelvoMex.ScanAPICore;

import com.BelvoMex.ScanAPI.SktScanErrors;

/** DecodedDataWithoutTrailer(): the decoded data less the profile's trailer at its end. */
class SktOperationDecodedDataWithoutTrailer extends SktOperation
{

    public SktOperationDecodedDataWithoutTrailer(SktDataEditingProfile dataEditingProfile)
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
            String data = _dataEditingProfile.getDecodedData(), trailer = _dataEditingProfile.getTrailer();
            if (trailer != null && trailer.length() > 0 && data.endsWith(trailer))
                data = data.substring(0, data.length() - trailer.length());
            Result = writeResult(result, data);
        }
        return Result;
    }

    @Override
    public int getResultType()
    {
        return RESULT_STRING;
    }
}
