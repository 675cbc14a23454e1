/*
 * Builds an SktOperationTruncateBeforeIndex for the given profile into ppOperation[0] and returns
 * 0.
 */
package com.BelvoMex.ScanAPICore;

class SktOperationFactoryTruncateBeforeIndex extends SktOperationFactory
{
	@Override
	public long createOperation(SktDataEditingProfile dataEditing, SktOperation[] ppOperation)
	{
		long Result = 0;

        ppOperation[0] = new SktOperationTruncateBeforeIndex(dataEditing);

        return Result;
	}
}
