/*
 * Builds an SktOperationDecodedDataWithoutTrailer for the given profile into ppOperation[0],
 * always returning 0; the caller supplies the one-slot array.
 */
package com.BelvoMex.ScanAPICore;

class SktOperationFactoryDecodedDataWithoutTrailer extends SktOperationFactory
{

    @Override
    public long createOperation(SktDataEditingProfile dataEditing, SktOperation[] ppOperation)
    {
        long Result = 0;

        ppOperation[0] = new SktOperationDecodedDataWithoutTrailer(dataEditing);

        return Result;
    }

}
