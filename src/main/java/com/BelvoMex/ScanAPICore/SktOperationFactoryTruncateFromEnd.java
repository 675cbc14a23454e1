/*
 * Builds an SktOperationTruncateFromEnd for the given profile into ppOperation[0] and returns 0.
 */
package com.BelvoMex.ScanAPICore;

class SktOperationFactoryTruncateFromEnd extends SktOperationFactory
{
	@Override
	public long createOperation(SktDataEditingProfile dataEditing, SktOperation[] ppOperation)
	{
		long Result = 0;

        ppOperation[0] = new SktOperationTruncateFromEnd(dataEditing);

        return Result;
	}
}
