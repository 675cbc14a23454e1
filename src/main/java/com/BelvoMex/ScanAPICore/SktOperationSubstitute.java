package com.BelvoMex.ScanAPICore;

import com.BelvoMex.ScanAPI.SktScanErrors;

/** Substitute(string, from, to): each character of from replaced by the character of to at the same place. */
class SktOperationSubstitute extends SktOperation
{

    public SktOperationSubstitute(SktDataEditingProfile dataEditingProfile)
    {
        super(dataEditingProfile, "sss", RESULT_STRING);
    }

    @Override
    protected long edit(SktOperationResult[] p, SktOperationResult[] result)
    {
        String from = p[1].getResultString(), to = p[2].getResultString();
        if (from.length() != to.length())
            return SktScanErrors.ESKT_INVALIDPARAMETER;
        char[] s = p[0].getResultString().toCharArray();
        for (int i = 0; i < s.length; i++) {
            int at = from.indexOf(s[i]);
            if (at >= 0)
                s[i] = to.charAt(at);
        }
        return writeResult(result, new String(s));
    }
}
