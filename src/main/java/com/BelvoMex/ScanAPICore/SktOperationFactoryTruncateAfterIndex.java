/*
 * Builds an SktOperationTruncateAfterIndex for the given profile into ppOperation[0] and returns
 * 0.
 */
package com.BelvoMex.ScanAPICore;

class SktOperationFactoryTruncateAfterIndex extends SktOperationFactory
{
	@Override
	public long createOperation(SktDataEditingProfile dataEditing, SktOperation[] ppOperation)
	{
		long Result = 0;

        ppOperation[0] = new SktOperationTruncateAfterIndex(dataEditing);

        return Result;
	}
}
