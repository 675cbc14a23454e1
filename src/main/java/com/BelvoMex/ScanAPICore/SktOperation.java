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

    public SktOperation(SktDataEditingProfile dataEditingProfile)
    {
        _dataEditingProfile = dataEditingProfile;
    }

    public void addParameter(SktOperation parameter)
    {
        _operationsList.AddTail(parameter);
    }

    public abstract long getParameterCount();

    public abstract boolean checkIfParametersAreCorrect();

    public abstract long run(SktOperationResult[] result);

    public abstract int getResultType();

    public boolean canResultBeAString()
    {
        return getResultType() == RESULT_STRING;
    }

    public boolean canResultBeANumber()
    {
        return getResultType() == RESULT_NUMBER;
    }

    /** True when the parameters give, in order, the result types named one letter each: 's' string, 'n' number. */
    protected boolean checkParameters(String types)
    {
        if (_operationsList.GetCount() != types.length())
            return false;
        SktList.Position Pos = _operationsList.GetHeadPosition();
        for (int i = 0; Pos.IsValid(); i++) {
            SktOperation operation = (SktOperation) Pos.GetNext();
            if (types.charAt(i) == 's' ? !operation.canResultBeAString() : !operation.canResultBeANumber())
                return false;
        }
        return true;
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
            super(null);
            this.value = value;
        }

        @Override
        public long getParameterCount()
        {
            return 0;
        }

        @Override
        public boolean checkIfParametersAreCorrect()
        {
            return _operationsList.GetCount() == 0;
        }

        @Override
        public long run(SktOperationResult[] result)
        {
            return writeResult(result, value);
        }

        @Override
        public int getResultType()
        {
            return value instanceof String ? RESULT_STRING : RESULT_NUMBER;
        }
    }
}
