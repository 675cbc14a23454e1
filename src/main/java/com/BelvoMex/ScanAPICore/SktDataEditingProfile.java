package com.BelvoMex.ScanAPICore;

/** What a data-editing profile edits: the decoded data of one scan, and the trailer the scanner adds to it. */
class SktDataEditingProfile
{
    private final String _decodedData;
    private final String _trailer;

    public SktDataEditingProfile(String decodedData, String trailer)
    {
        _decodedData = decodedData;
        _trailer = trailer;
    }

    public String getDecodedData()
    {
        return _decodedData;
    }

    public String getTrailer()
    {
        return _trailer;
    }
}
