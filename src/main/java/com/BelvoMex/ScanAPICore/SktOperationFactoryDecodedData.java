/*
 * Builds an SktOperationDecodedData for the given profile, stores it in ppOperation[0] and always
 * returns 0.
 */
package com.BelvoMex.ScanAPICore;

class SktOperationFactoryDecodedData extends SktOperationFactory
{

    @Override
    public long createOperation(SktDataEditingProfile dataEditing, SktOperation[] ppOperation)
    {
        long Result = 0;

        ppOperation[0] = new SktOperationDecodedData(dataEditing);

        return Result;
    }

}
