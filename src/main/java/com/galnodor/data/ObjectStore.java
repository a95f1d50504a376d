package com.galnodor.data;

import android.content.Context;

import com.snappydb.DB;
import com.snappydb.DBFactory;
import com.snappydb.KeyIterator;
import com.snappydb.SnappydbException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Classe para manipulação de objetos persistíveis. 
 *
 */
public class ObjectStore implements Serializable { 
    
	/**
	 * The database handle is static, so every ObjectStore instance and both getInstance and
	 * getDatabase share one store.
	 */
	private static DB db = null;
    public static ObjectStore instance = null;    
    
    /**
     * Opens the store named "db" plus the package name. If opening fails, the exception is only
     * printed and db keeps its previous value.
     */
    private ObjectStore(Context context) {
    	try {
			db = DBFactory.open(context,"db"+context.getPackageName());
		} catch (SnappydbException e) {
			e.printStackTrace();
		}
	}
    
    private ObjectStore() {
	}
    
    public static void destroyDatabase(){
    	try {
    		if(db != null)
    			db.destroy();
    		db = null;
    		instance = null;
		} catch (SnappydbException e) {
			e.printStackTrace();
		}
    }
    
    /**
     * The context is used only on the first call. Later calls return the existing instance and
     * ignore their argument.
     */
    public static ObjectStore getInstance(Context context){
    	if(instance == null){
    		instance = new ObjectStore(context);
    	}
    	return instance;
    }

	
	/**
     * Retorna todos os objetos de uma determinada classe
     * 
     * @param className
     * @return
     */
    public <T> ArrayList<T> getAll(Class<T> className) {
		ArrayList<T>items = new ArrayList<T>();
		// Keys are the lower-cased simple class name plus "-". For example, a Record with key "a1"
		// is stored as "record-a1", so this prefix selects every Record.
		String keyStore = className.getSimpleName().toLowerCase() + "-";
		try {
			String[] itemsKeys = db.findKeys(keyStore);
			for(String itemKey : itemsKeys){
				T item = db.getObject(itemKey, className);
				items.add(item);
			}
		} catch (SnappydbException e) {
			e.printStackTrace();
		}		
		return items;
	}
    
    /**
     * Retorna um objeto persistido com uma determinada chave
     * @param clazz Classe do objeto.
     * @param chave Chave do objeto.
     * @return
     */  
	public <T> T get(Class<T> clazz, String chave) {
		String keyStore = keyForId(clazz, chave);
		T item = null;
		try {
			item = db.getObject(keyStore, clazz);
		} catch (SnappydbException e) {
			e.printStackTrace();
		}		
		return item;
	}
    
    /**
     * Persiste um objeto.
     * 
     * @param item Objeto a ser persistido.
     */
	public <T> void put(T item) {
		// The item must extend Persistable, or the cast throws ClassCastException. Its type field
		// supplies the class-name part of the key.
		String key = keyFor(((Persistable)item).type, item);
		try {
			db.put(key, item);
		} catch (SnappydbException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Persiste um Array de objetos.
	 * @param key Chave.
	 * @param item Objetos.
	 */
	public <T> void putArray(String key, T[] item) {
		try {
			db.put(key, item);
		} catch (SnappydbException e) {
			e.printStackTrace();
		}
	}	
	
	public DB getDb() {
		return db;
	}
	
	/**
	 * Retorna o banco de dados local.
	 * @param context
	 * @return Retorna uma instancia do banco de dados local.
	 */
	public static  DB getDatabase(Context context) {
		if(db == null){
    		instance = new ObjectStore(context);
    	}
		return db;
	}
	
	/**
	 * Salva o objeto na memória.
	 * @param p
	 */
    public <T> void save(T p) {
    	// Deleting first means an existing entry with the same key is replaced.
    	delete(p);
    	put(p);
    }
    
    /**
     * Deleta um objeto da memória.
     * @param p
     * @return Retorna true se o objeto existe e foi deletado.
     */
    public <T> boolean delete(T p) {    	
    	String key = keyFor(((Persistable)p).type, p);
    	try {
			if (db.exists(key)) {
			    db.del(key);
			    return true;
			}
			else
				return false;
		} catch (SnappydbException e) {
			e.printStackTrace();
		}    	
		// Also returns false when the lookup or delete threw.
		return false;
    }
    
    /**
     * Deleta um objeto da memória.
     * @param className Classe do objeto a ser deletado.
     * @param key Chave do objeto.
     * @return Retorna true se o objeto existe e foi deletado.
     */
    public <T> boolean deleteById(Class<T> className, String key) {
    	String keyStore = keyForId(className, key);
    	try {
			if (db.exists(keyStore)) {
			    db.del(keyStore);
			    return true;
			}
			else
				return false;
		} catch (SnappydbException e) {
			e.printStackTrace();
		}    	
		return false;
    }
    
    /**
     * Deleta todos objetos de um tipo.
     * @param className
     * @return Sempre retorna true.
     */
    public <T> Boolean deleteAll(Class<T> className) {
    	String keyStore = className.getSimpleName().toLowerCase() + "-";
    	KeyIterator iterator = null;
        try {  
            // Keys are read one at a time, and the loop stops at the first key without the prefix.
            iterator = db.findKeysIterator(keyStore);  
            while (iterator.hasNext()) {  
                String[] keys = iterator.next(1);  
                String key=keys[0];
                if(key.startsWith(keyStore)){
                	db.del(key);
                }	            	
                else{
                	break;
                }
            }            
            iterator.close();  
        } catch (SnappydbException e) {  
           if(iterator!=null){
        	   iterator.close();
           }  
            e.printStackTrace();
        }
    	
		// Returns true even when iteration failed partway.
		return true;
    }
    
    /**
     * Retorna o número da elementos a partir do filtro className (Nome da classe).
     * @param className
     * @return Retorna 0 caso não exista o tipo.
     */
    public <T> int count(Class<T> className) { 

		int cont = 0;
		String keyStore = className.getSimpleName().toLowerCase() + "-";		
		try {
			// Any exception leaves the count at 0, the same result as having no objects of this
			// type.
			cont = db.countKeys(keyStore);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return cont;
	}
    
    /** 
     * Return a iterator of keys
     * @return
     */
    public <T> KeyIterator keysIterator(Class<T> className) { 
    	String keyStore = className.getSimpleName().toLowerCase() + "-";
    	KeyIterator dbIterator = null;
    	try {
			dbIterator = db.findKeysIterator(keyStore);
		} catch (SnappydbException e) {
			e.printStackTrace();
		}
		// Returns null if the lookup failed. Otherwise the caller owns the iterator and must close
		// it.
		return dbIterator;
	}
    
    /**
     * Retorna um objeto persistido com uma determinada chave
     * @param clazz Classe do objeto.
     * @param key Chave do objeto.
     * @return
     */  
	public <T> T getByKey(Class<T> clazz, String key) {
		T item = null;
		try {
			// The key is used as given, with no class-name prefix added.
			item = db.getObject(key, clazz);
		} catch (SnappydbException e) {
			e.printStackTrace();
		}		
		return item;
	}
    
    /** 
     * Retorna a chave de um objeto.
     * @param clazz
     * @param p
     * @return
     */
    private <T> String keyFor(Class<T> clazz, T p) {
    	// Must produce the same prefix as getAll, count and deleteAll, or stored objects will not
    	// be found by them.
    	return clazz.getSimpleName().toLowerCase(Locale.getDefault()) + "-" + ((Persistable<?>)p).key();
    }
    
    private String keyForId(Class clazz, String p) {
    	return clazz.getSimpleName().toLowerCase(Locale.getDefault()) + "-" + p;
    }

}
