/*
 * Lower-cases the string produced by a single child operation held in _operationsList.
 * checkIfParametersAreCorrect accepts the child only if exactly one is present and it can yield a
 * string; run then executes that child, allocates the caller's result and writes the lower-cased
 * text, always reporting a string result type.
 */
package com.BelvoMex.ScanAPICore;

import com.BelvoMex.ScanAPI.SktScanErrors;

class SktOperationMakeLowerCase extends SktOperation
{

    public SktOperationMakeLowerCase(SktDataEditingProfile dataEditingProfile)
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
        boolean Result = false;

        // The count must match exactly one, and that child must be able to produce a string,
        // because run reads its string result.
        if (_operationsList.GetCount() == getParameterCount()) {
            SktList.Position Pos = _operationsList.GetHeadPosition();

            if (Pos.IsValid()) {
                SktOperation operation = (SktOperation) Pos.GetNext();

                Result = operation.canResultBeAString();
            }
        }

        return Result;
    }

    @Override
    public long run(SktOperationResult[] result)
    {
        long Result = 0, InternalResult = 0;
        SktOperationResult ResultParam1[] = new SktOperationResult[1];
        SktList.Position Pos = _operationsList.GetHeadPosition();

        if (Pos.IsValid()) {
            SktOperation operation = (SktOperation) Pos.GetNext();

            // The child's output arrives in ResultParam1[0]; its status code gates every later
            // step.
            InternalResult = operation.run(ResultParam1);
            Result = SktDebug.DBGSKT_EVAL(InternalResult, "operation.run(ResultParam1)"); //$NON-NLS-1$
        }
        if (SktScanErrors.SKTSUCCESS(Result)) {
            // A null result array leaves the code -18 in Result, so the write step below is
            // skipped.
            if (result != null) {
                result[0] = new SktOperationResult();
            } else {
                // invalid pointer
                Result = -18;
            }
        }
        if (SktScanErrors.SKTSUCCESS(Result)) {
            String stringResult = ResultParam1[0].getResultString();

            // toLowerCase without a locale uses the JVM default locale; for example "ABC-12"
            // becomes "abc-12".
            stringResult = stringResult.toLowerCase();
            InternalResult = result[0].WriteResult(stringResult);
            Result = SktDebug.DBGSKT_EVAL(InternalResult,
                    "result[0].WriteResult(stringResult)"); //$NON-NLS-1$
        }

        return Result;
    }

    @Override
    public int getResultType()
    {
        return RESULT_STRING;
    }
}
