/*
 * Places a new SktOperationSubstring for the given profile in ppOperation[0] and returns 0.
 */
package com.BelvoMex.ScanAPICore;

class SktOperationFactorySubstring extends SktOperationFactory
{
	@Override
	public long createOperation(SktDataEditingProfile dataEditing, SktOperation[] ppOperation)
	{
		long Result = 0;

        ppOperation[0] = new SktOperationSubstring(dataEditing);

        return Result;
	}
}
