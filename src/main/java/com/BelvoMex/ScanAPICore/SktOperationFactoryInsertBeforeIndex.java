/*
 * Builds an SktOperationInsertBeforeIndex for the given profile, writes it to ppOperation[0] and
 * always returns 0.
 */
package com.BelvoMex.ScanAPICore;

class SktOperationFactoryInsertBeforeIndex extends SktOperationFactory
{

    @Override
    public long createOperation(SktDataEditingProfile dataEditing, SktOperation[] ppOperation)
    {
        long Result = 0;

        ppOperation[0] = new SktOperationInsertBeforeIndex(dataEditing);

        return Result;
    }

}
