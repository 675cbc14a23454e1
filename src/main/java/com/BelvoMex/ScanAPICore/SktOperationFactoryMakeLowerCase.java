/*
 * Builds an SktOperationMakeLowerCase for the given profile, writes it to ppOperation[0] and
 * always returns 0.
 */
package com.BelvoMex.ScanAPICore;

class SktOperationFactoryMakeLowerCase extends SktOperationFactory
{

    @Override
    public long createOperation(SktDataEditingProfile dataEditing, SktOperation[] ppOperation)
    {
        long Result = 0;

        ppOperation[0] = new SktOperationMakeLowerCase(dataEditing);

        return Result;
    }

}
