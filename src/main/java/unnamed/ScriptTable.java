package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class ScriptTable  
{
   /** Rows of ten bytes each, read from the table resource. */
   private static byte[][] table;
   private static short count;
   /** One state byte per row, saved to and restored from record 5. */
   private static byte[] state;
   
   public ScriptTable(String tablePath) 
   { 
     load(tablePath);
   }
   
   // Load script table from resource
   private static void load(String tablePath)
   {
     try
     {
       DataInputStream in = null;
       
       in = new DataInputStream(GameApp.getResource(tablePath));
       
       // Read as one signed byte, so at most 127 rows; a byte above 127 gives a negative size and
       // loading stops in the catch.
       count = in.readByte();

       table = new byte[count][10]; 
       
       for(int i = 0; i < count; i++)
       {
         // Each row takes nine bytes in the file, read into columns 2, 3, 4, 5, 7, 8, 0, 6, 9 in
         // that order; column 1 holds the row index.
         table[i][2] = in.readByte();
         table[i][3] = in.readByte();
         table[i][4] = in.readByte();
         table[i][5] = in.readByte();
         table[i][7] = in.readByte();
         table[i][8] = in.readByte();
         
         // Values above 2 are lowered by one, so a stored 3 becomes 2 and a stored 2 stays 2.
         if(table[i][8] > 2)
         {
           table[i][8]--; 
         }
         
         table[i][0] = in.readByte();
         table[i][6] = in.readByte();
         table[i][9] = in.readByte();

         //Row index
         table[i][1] = (byte) i;
       }
       
       in.close();
       
       System.gc();
     
     } catch (Exception e)
     {
         return; 
     }
     
     return;
   }
   
   /** Get the count of the number of rows in the table. */
   public static short getCount()
   {
      return count;
   }

   public static byte[] getRow(int row)
   {
      return table[row];
   }
   
   
   /** Sets the state of every row to -1. */
   public static void resetState()
   {
      // Must run before setState or restoreState, since state is null until this allocates it.
      state = new byte[count];

      for (int i = 0; i < count; i++)
          state[i] = (byte) -1;
   }

   /** Set the state of the given row. */
   public static void setState(int monkey, int level)
   {
     state[monkey] = (byte) level;
   }

   /** Read in the row states. */
   public static void restoreState()
   {
      DataInputStream in = null;
      byte[] buffer;

     
      try
       {
         // A missing or unreadable record leaves state as it was.
         buffer = GameCanvas.readRecord(5);
       }
       catch (Exception e)
       {
         return;
       }
       
       in = new DataInputStream(new ByteArrayInputStream(buffer));
       
       try
       {          
          // A record shorter than count updates only the leading rows; the rest keep their
          // previous values.
          for (int i = 0; i < count; i++)
          {
           state[i] = in.readByte();
          }
       }
       catch (Exception e)
       {
           return;
       }
       
    }

   /** Write out the current row states. */
   public static void saveState()
   {
     // With saving disabled, record 5 is never written.
     if(Config.enabled) 
     {
       return;
     }
       
     DataOutputStream out = null;
     ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
     
     out = new DataOutputStream(byteArrayOutputStream);

     for (int i = 0; i < count; i++)
     {
       try
       {
         out.writeByte(state[i]);
         out.flush();
       } 
       catch (Exception e)
       {
         //Nothing
       }
     }
     
     try
     {
       GameCanvas.openRecords();
       GameCanvas.writeRecord(5, byteArrayOutputStream.toByteArray());
       GameCanvas.closeRecords();
     }
     catch (Exception e)
     {
       GameCanvas.closeRecords();
       return;
     }

     return;
   }

   // Returns the indices of all rows whose state equals the given level
   public final byte[] findMonkeys(int level, LevelMap levelMap)
   {
      if (state == null)
      {
         return null;
      }
      
      
      byte[] monkeys = null;

      ByteArrayOutputStream found = new ByteArrayOutputStream();
      
      
      // write keeps only the low eight bits of i, which is enough because count never exceeds 127.
      for (int i = 0; i < state.length; i++)
      {
          if (state[i] == level)
          {
            found.write(i);
          }
      }
      
      monkeys = found.toByteArray();
      
      // When no row matches and the map is not already on this level, the level is loaded and the
      // search repeats. The recursion ends once a row matches or levelMap.currentLevel equals the
      // level.
      if(monkeys.length == 0 && (levelMap == null || levelMap.currentLevel != level))
      {
        //Do a lazy load of the current level.
        
        if(levelMap != null)
        {
          //Free resources
          levelMap.release();
        }
        
        levelMap = new LevelMap(GameCanvas.canvasWidth, GameCanvas.canvasHeight);
        
        if(!levelMap.changeLevel(level, this))
        {
          //Failed to load
          return null;
        }
        
        return findMonkeys(level, levelMap);
      }
        
      return monkeys;
   }
}
