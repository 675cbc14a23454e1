/*
 * Builds an SktOperationInsertAfterIndex for the given profile, writes it to ppOperation[0] and
 * always returns 0.
 */
package com.BelvoMex.ScanAPICore;

class SktOperationFactoryInsertAfterIndex extends SktOperationFactory
{

    @Override
    public long createOperation(SktDataEditingProfile dataEditing, SktOperation[] ppOperation)
    {
        long Result = 0;

        ppOperation[0] = new SktOperationInsertAfterIndex(dataEditing);

        return Result;
    }

}
