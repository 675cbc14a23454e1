/*
 * Builds an SktOperationReplaceNonPrintableCharacters for the given profile into ppOperation[0]
 * and always returns 0.
 */
package com.BelvoMex.ScanAPICore;

class SktOperationFactoryReplaceNonPrintableCharacters extends SktOperationFactory
{

	@Override
	public long createOperation(SktDataEditingProfile dataEditing, SktOperation[] ppOperation)
	{
		long Result = 0;

        ppOperation[0] = new SktOperationReplaceNonPrintableCharacters(dataEditing);

        return Result;
	}

}
