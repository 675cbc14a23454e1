/*
 * Copies the first string, putting the second string in place of each control character.
 */
package com.BelvoMex.ScanAPICore;

/** ReplaceNonPrintableCharacters(string, replacement): each control character replaced by replacement. */
class SktOperationReplaceNonPrintableCharacters extends SktOperation
{

    public SktOperationReplaceNonPrintableCharacters(SktDataEditingProfile dataEditingProfile)
    {
        super(dataEditingProfile, "ss", RESULT_STRING);
    }

    @Override
    protected long edit(SktOperationResult[] p, SktOperationResult[] result)
    {
        StringBuilder s = new StringBuilder();
        for (char c : p[0].getResultString().toCharArray()) {
            // isISOControl is true for U+0000–U+001F and U+007F–U+009F. With an empty replacement,
            // "12\r\n" becomes "12", and a longer replacement can make the result grow.
            if (Character.isISOControl(c))
                s.append(p[1].getResultString());
            else
                s.append(c);
        }
        return writeResult(result, s.toString());
    }
}
