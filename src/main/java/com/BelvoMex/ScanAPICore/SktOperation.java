package com.BelvoMex.ScanAPICore;

import com.BelvoMex.ScanAPI.SktScanErrors;

/**
 * A data-editing operation. Its parameters are operations too, kept in order in _operationsList;
 * run runs them first, then writes its own result, a string or a number, into result[0].
 */
abstract class SktOperation
{
    static final int RESULT_STRING = 1;
    static final int RESULT_NUMBER = 2;

    protected SktDataEditingProfile _dataEditingProfile;
    protected SktList _operationsList = new SktList();
    private final String _parameterTypes;
    private final int _resultType;

    public SktOperation(SktDataEditingProfile dataEditingProfile)
    {
        this(dataEditingProfile, "", RESULT_STRING);
    }

    /** parameterTypes names the result type of each parameter, one letter each: 's' string, 'n' number. */
    SktOperation(SktDataEditingProfile dataEditingProfile, String parameterTypes, int resultType)
    {
        _dataEditingProfile = dataEditingProfile;
        _parameterTypes = parameterTypes;
        _resultType = resultType;
    }

    public void addParameter(SktOperation parameter)
    {
        _operationsList.AddTail(parameter);
    }

    public long getParameterCount()
    {
        return _parameterTypes.length();
    }

    public boolean checkIfParametersAreCorrect()
    {
        if (_operationsList.GetCount() != getParameterCount())
            return false;
        SktList.Position Pos = _operationsList.GetHeadPosition();
        for (int i = 0; Pos.IsValid(); i++) {
            SktOperation operation = (SktOperation) Pos.GetNext();
            if (_parameterTypes.charAt(i) == 's' ? !operation.canResultBeAString() : !operation.canResultBeANumber())
                return false;
        }
        return true;
    }

    /** Runs the parameters, then edit on their results. */
    public long run(SktOperationResult[] result)
    {
        SktOperationResult p[] = new SktOperationResult[(int) getParameterCount()];
        long Result = runParameters(p);
        return SktScanErrors.SKTSUCCESS(Result) ? edit(p, result) : Result;
    }

    /** Writes this operation's result from its parameters' results p. */
    protected long edit(SktOperationResult[] p, SktOperationResult[] result)
    {
        return SktScanErrors.ESKT_INVALIDPARAMETER;
    }

    public int getResultType()
    {
        return _resultType;
    }

    public boolean canResultBeAString()
    {
        return getResultType() == RESULT_STRING;
    }

    public boolean canResultBeANumber()
    {
        return getResultType() == RESULT_NUMBER;
    }

    protected static boolean isIndex(String s, long index)
    {
        return index >= 0 && index < s.length();
    }

    /** Runs the parameters in order into results, stopping at the first failure, whose code it returns. */
    protected long runParameters(SktOperationResult[] results)
    {
        if (_operationsList.GetCount() != results.length)
            return SktScanErrors.ESKT_INVALIDPARAMETER;
        long Result = 0;
        SktOperationResult one[] = new SktOperationResult[1];
        SktList.Position Pos = _operationsList.GetHeadPosition();
        for (int i = 0; Pos.IsValid() && SktScanErrors.SKTSUCCESS(Result); i++) {
            Result = SktDebug.DBGSKT_EVAL(((SktOperation) Pos.GetNext()).run(one), "operation.run(one)"); //$NON-NLS-1$
            results[i] = one[0];
        }
        return Result;
    }

    /** Writes value, a String or a Long, as the result. */
    protected static long writeResult(SktOperationResult[] result, Object value)
    {
        if (result == null)
            return -18; // invalid pointer
        result[0] = new SktOperationResult();
        if (value instanceof String)
            return result[0].WriteResult((String) value);
        return result[0].WriteResult(((Long) value).longValue());
    }

    /** A literal parameter: a string, or a number when given as a Long. */
    static class Constant extends SktOperation
    {
        private final Object value;

        Constant(Object value)
        {
            super(null, "", value instanceof String ? RESULT_STRING : RESULT_NUMBER);
            this.value = value;
        }

        @Override
        public long run(SktOperationResult[] result)
        {
            return writeResult(result, value);
        }
    }
}
