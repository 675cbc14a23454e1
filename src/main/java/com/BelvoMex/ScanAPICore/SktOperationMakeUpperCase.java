/*
 * Upper-cases the one string parameter.
 */
package com.BelvoMex.ScanAPICore;

/** MakeUpperCase(string): the string in upper case. */
class SktOperationMakeUpperCase extends SktOperation
{

    public SktOperationMakeUpperCase(SktDataEditingProfile dataEditingProfile)
    {
        super(dataEditingProfile, "s", RESULT_STRING);
    }

    @Override
    protected long edit(SktOperationResult[] p, SktOperationResult[] result)
    {
        // toUpperCase() with no arguments follows the JVM's default locale.
        return writeResult(result, p[0].getResultString().toUpperCase());
    }
}
