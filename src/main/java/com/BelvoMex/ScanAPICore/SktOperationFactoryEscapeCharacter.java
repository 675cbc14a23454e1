package com.BelvoMex.ScanAPICore;

/**
 * Factory for escape character operations
 *
 */
class SktOperationFactoryEscapeCharacter extends SktOperationFactory
{

    /**
     * Creates an escape character operation for the given data editing profile.
     */
    @Override
    public long createOperation(SktDataEditingProfile dataEditing, SktOperation[] ppOperation)
    {
        long Result = 0;

        ppOperation[0] = new SktOperationEscapeCharacter(dataEditing);

        return Result;
    }

}
