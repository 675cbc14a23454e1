/*
 * Gives the scan's decoded data with the profile's trailer removed from its end; it declares no
 * parameters, so edit reads only the shared profile.
 */
package com.BelvoMex.ScanAPICore;

/** DecodedDataWithoutTrailer(): the decoded data less the profile's trailer at its end. */
class SktOperationDecodedDataWithoutTrailer extends SktOperation
{

    public SktOperationDecodedDataWithoutTrailer(SktDataEditingProfile dataEditingProfile)
    {
        super(dataEditingProfile, "", RESULT_STRING);
    }

    @Override
    protected long edit(SktOperationResult[] p, SktOperationResult[] result)
    {
        String data = _dataEditingProfile.getDecodedData(), trailer = _dataEditingProfile.getTrailer();
        // For example, data "123\r" with trailer "\r" gives "123", while a null or empty trailer,
        // or data that doesn't end with it, leaves the data unchanged.
        if (trailer != null && trailer.length() > 0 && data.endsWith(trailer))
            data = data.substring(0, data.length() - trailer.length());
        return writeResult(result, data);
    }
}
