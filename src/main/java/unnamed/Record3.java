/*
 * Groups start, length and count; the constructor ignores its BitReader.
 */
package unnamed;

final class Record3
{
	int start;
    int length;
    int count;
    
	Record3(BitReader reader)
	{
	}
	
}
