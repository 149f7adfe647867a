/*
 * Manages one backing array of a chosen element type as a heap of Block regions, and gives a block
 * its own array when no region fits. Free space is a list of packed longs, with the start in the
 * high 32 bits and the length in the low 32, and freeSize holds their sum. usedBlocks lists the
 * blocks whose data is the shared array. allocate looks for a region with findFreeBlock, compacts
 * or moves blocks out when none fits, then places the block and copies its data. release and
 * compact give space back to the free list.
 */
package unnamed;

import com.dorrenix.minifc.miniawt.Application;

public final class BlockHeap
{
	/**
	 * Indexed by elementType; the same codes pick the array kind in newArray, from 0 for Object to
	 * 5 for byte.
	 */
	public static final String TYPE_NAMES[] = {"Obj", "Long", "Int", "Short", "Char", "Byte"};
	public static final int TYPE_SIZES[] = {2, 3, 2, 1, 1, 0};
	public int elementType;
	public int capacity;
	public Object data;
	/**
	 * Sum of the lengths of every freeList entry, kept in step by addFreeBlock, clearFreeBlocks
	 * and allocate.
	 */
	private int freeSize;
	/**
	 * Largest free length seen by the last findFreeBlock scan.
	 */
	private int largestFree;
	private LongList freeList;
	private BlockList usedBlocks;
	private long reserved = 0L;
	
	public BlockHeap(Application app, int type, int capacity)
	{
		this(app, type, capacity, 0);
	}
	
	private BlockHeap(Application app, int type, int capacity, int reserved)
	{
		elementType = type;
		this.capacity = capacity;
		largestFree = 0;
		data = newArray(elementType, this.capacity);
		freeList = new LongList(64, 50);
		usedBlocks = new BlockList(64, 50, "XBufHeap.usedBlocks");
		// The whole array starts as one free region from 0 to capacity.
		addFreeBlock(0, this.capacity);
	}
	
	public static Object newArray(int type, int size)
	{
		Object tmp = null;
		switch(type)
		{
			case 0:
				tmp = new Object[size];
				break;

			case 2:
				tmp = new int[size];
				break;

			case 1:
				tmp = new long[size];
				break;

			case 3:
				tmp = new short[size];
				break;

			case 4:
				tmp = new char[size];
				break;

			case 5:
				tmp = new byte[size];
				break;
		}
		return tmp;
	}
	
	public final void allocate(Block block, int size, boolean keep)
	{
		/* The free list is searched with the size rounded up to 16 */
		int rounded = size + 15 >> 4 << 4;
		// 0 means no region was found; for example, a size of 17 is searched as 32.
		long region = 0L;
		
		if(freeList.size != 0)
		{
			region = findFreeBlock(rounded);
			if(region == 0L)
			{
				/* Buffer is getting fragmented, compact */
				if(freeSize >= rounded)
				{
					compact();
					region = findFreeBlock(rounded);
				}
				
				/* Move small blocks out of the heap into their own arrays */
				if(region == 0L && largestFree > 0 && rounded >= largestFree)
				{
					int needed = rounded - (freeList.size == 0 ? 0 : (int) freeList.data[0]);
					int freed = 0, last = 0;
					boolean enough = false;
					int count = usedBlocks.size;
					Object items[] = usedBlocks.data;
					// Only blocks shorter than half the request count toward needed, and the scan
					// stops at the first index where their sum reaches it.
					int half = rounded >> 1;

					for(int i = 0; i < count; i++)
					{
						last = i;
						Block b = (Block) items[i];
						int len = b.getLength();

						if(len < half && (freed += len) >= needed)
						{
							enough = true;
							break;
						}
					}
					
					if(enough)
					{
						for(int i = last; i >= 0; i--)
						{
							Block b1 = (Block) items[i];
							int offset = b1.getOffset();
							int len = b1.getLength();
							b1.setOffset(0);
							b1.setData(newArray(elementType, len));
							System.arraycopy(data, offset, b1.getData(), 0, len);
							addFreeBlock(b1.getOffset(), b1.getLength());
							// Not cleared: b1 already holds its own array.
							removeBlock(b1, false);
						}
						compact();
					}
					region = findFreeBlock(rounded);
					
				}
			}
		}
		
		Object oldData = block.getData();
		int oldOffset = block.getOffset();
		int oldLength = block.getLength();
		// Only a block already in the shared array has space to give back and an entry in
		// usedBlocks.
		boolean sameHeap = oldData != null && oldData == data;
		
		/* Return the old space to the free list */
		if(sameHeap)
			addFreeBlock(oldOffset, oldLength);
		if(region != 0L)
		{
			if(!sameHeap)
				usedBlocks.add(block);
			
			// The chosen entry is found by value and removed by shifting later entries down one
			// place, and its length leaves freeSize.
			int count = freeList.size;
			long entries[] = freeList.data;
			int idx = freeList.head;

			for(int i = 0; i < count; i++)
			{
				if(entries[idx++] != region)
					continue;
				
				System.arraycopy(freeList.data, freeList.head + i + 1, freeList.data, freeList.head + i, freeList.size - (i + 1));
				freeList.size--;
				this.freeSize -= (int) region;
				break;
			}
			
			// The block takes the start of the region and any tail beyond size becomes a new free
			// entry; e.g. region start 64, length 48, size 20 places the block at 64 and frees 28
			// at 84.
			int offset = (int) (region >> 32);
			int remainder = (int) region - size;
			if(remainder > 0)
				addFreeBlock(offset + size, remainder);
			
			block.setData(data);
			block.setOffset(offset);
		}
		else
		
		/* Allocate a new block for this size */
		{
			// With no region the block gets a private array of exactly size elements, and it
			// leaves usedBlocks if it was there.
			if(sameHeap)
				removeBlock(block, false);
			
			block.setData(newArray(elementType, size));
			block.setOffset(0);
		}
		
		block.setLength(size);
		/* Copy the original data to the new cell */
		if(oldData != null)
		{
			if(keep)
				System.arraycopy(oldData, oldOffset, block.getData(), block.getOffset(), Math.min(oldLength, size));
			
			/* Clear the original data if it was an object array */
			if(elementType == 0)
				ArrayUtil.clear((Object[])oldData, oldOffset, oldLength, null);
		}
	}
	
	/**
	 * Blocks not in usedBlocks, such as those holding their own arrays, are left alone; a found
	 * block's region is freed and, in an Object heap, its slots are nulled.
	 */
	public final void release(Block block)
	{
		int size = usedBlocks.size;
		Object data[] = usedBlocks.data;
		
		for(int i = 0; i < size; i++)
		{
			Block b = (Block) (data[i]);
			if(b == block)
			{
				addFreeBlock(b.getOffset(), b.getLength());
				removeBlock(b, true);
				break;
			}
		}

	}
	
	/**
	 * Scans from the last entry to the first and returns the first packed region whose length is
	 * at least size, or 0 when none is.
	 */
	private long findFreeBlock(int size)
	{
		int count = freeList.size;
		long entries[] = freeList.data;
		// Read by allocate only after a miss, when every region has been looked at.
		largestFree = 0;
			
		for(int i = count - 1; i >= 0; i--)
			if((int)entries[i] >= size)
				return entries[i];
			else
				largestFree = Math.max(largestFree, (int)entries[i]);
				
		return 0L;
	}
	
	/**
	 * Slides used blocks down in offset order so free space becomes one region after the last
	 * block; e.g. blocks at 32 (length 16) and 80 (length 8) move to 0 and 16, and the space from
	 * 24 to capacity is free.
	 */
	public final void compact()
	{
		if(freeList.size < 2)
			return;
		
		int usedSize = this.usedBlocks.size;
		if(usedSize == 0)
		{
			clearFreeBlocks();
			addFreeBlock(0, capacity);			
		}
		else
		{
			Object[] usedData = usedBlocks.data;
			
			/* Sort the blocks by position */
			sortByOffset(usedData, usedBlocks.head, (usedBlocks.head + usedSize) - 1);
			
			// Sorting first keeps cursor at or below each offset, so each copy moves data down
			// over space already passed, never over a block still to move.
			int cursor = 0;

			for(int i = 0; i < usedSize; i++)
			{
				Block b = (Block) usedData[i];
				int offset = b.getOffset();
				int length = b.getLength();
				
				if(offset != cursor)
				{
					System.arraycopy(data, offset, data, cursor, length);
					b.setOffset(cursor);
				}
				
				cursor += length;
			}
			
			clearFreeBlocks();
			addFreeBlock(cursor, capacity - cursor);
		}
	}
	
	private void removeBlock(Object obj, boolean clear)
	{
		int count, idx;
		Object items[];
		count = usedBlocks.size;
		items = usedBlocks.data;
		idx = usedBlocks.head;

		for(int i = 0; i < count; i++)
		{
			Object entry = items[idx++];
			if(entry != obj)
				continue;
			
			usedBlocks.remove(i);
			if(!clear)
				break;
			
			if(elementType == 0)
			{
				Block tmpBlock = (Block) obj;
				ArrayUtil.clear((Object[])tmpBlock.getData(), tmpBlock.getOffset(), tmpBlock.getLength(), null);
			}
				break;
		}
	}
	
	/**
	 * e.g. start 16 and length 48 pack as (16 << 32) | 48.
	 */
	private void addFreeBlock(int start, int length)
	{
		freeList.add((long) start << 32 | length);
		freeSize = freeSize + length;
	}
	
	private void clearFreeBlocks()
	{
		freeList.clear();
		freeSize = 0;
	}
	
	/**
	 * Quicksorts blocks by offset from start to end inclusive, with the mean of the two end
	 * offsets as pivot; e.g. end offsets 10 and 50 give a pivot of 30.
	 */
	private void sortByOffset(Object[] data, int start, int end)
	{
		int i = start;
		int j = end;
		int med = ((Block)data[end]).getOffset() + ((Block)data[start]).getOffset() >> 1;

		do
		{
			while(((Block)data[i]).getOffset() < med)
				i++;

			while(((Block)data[j]).getOffset() > med)
				j--;
			
			if(i <= j)
			{
				Object tmp = data[i];
				data[i] = data[j];
				data[j] = tmp;
				i++;
				j--;
			}
		} while(j >= i);
		
		if(start < j)
			sortByOffset(data, start, j);
		if(end > i)
			sortByOffset(data, i, end);
	}
	
}
