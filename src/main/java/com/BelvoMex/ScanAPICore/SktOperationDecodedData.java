package com.BelvoMex.ScanAPICore;

/** DecodedData(): the decoded data of the scan being edited. */
class SktOperationDecodedData extends SktOperation
{

    public SktOperationDecodedData(SktDataEditingProfile dataEditingProfile)
    {
        super(dataEditingProfile, "", RESULT_STRING);
    }

    @Override
    protected long edit(SktOperationResult[] p, SktOperationResult[] result)
    {
        return writeResult(result, _dataEditingProfile.getDecodedData());
    }
}
