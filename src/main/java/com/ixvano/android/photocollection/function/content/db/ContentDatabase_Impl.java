/*
 * Concrete Room database that builds the SQLite open helper and sets up change tracking for six
 * tables and the content_view view. It reports no type converters or auto-migrations and hands out
 * one lazily created instance of each DAO. Every DAO getter uses the same double-checked lock on
 * this object, so concurrent first calls build a DAO only once and later calls return the stored
 * instance.
 */
package com.ixvano.android.photocollection.function.content.db;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import com.ixvano.AlbumDao;
import com.ixvano.AlbumRelationDao;
import com.ixvano.CacheDao;
import com.ixvano.ContentConverters;
import com.ixvano.ContentDao;
import com.ixvano.ContentDatabaseOpenHelperDelegate;
import com.ixvano.DaoInsertAdapter;
import com.ixvano.DaoSharedStatement;
import com.ixvano.DaoUpdateAdapter;
import com.ixvano.OperationDao;
import com.ixvano.ViewDao;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class ContentDatabase_Impl extends ContentDatabase {
  /**
   * Volatile so a DAO published under the lock is seen fully set up by threads that read the field
   * on the lock-free fast path.
   */
  public volatile AlbumDao _albumDao;

  public volatile CacheDao _cacheDao;

  public volatile ContentDao _contentDao;

  public volatile AlbumRelationDao _albumRelationDao;

  public volatile OperationDao _operationDao;

  public volatile ViewDao _viewDao;

  @Override
  public SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The delegate receives Room's create and open callbacks, and the two strings are passed as
    // the schema identity hashes Room checks against the stored file.
    final RoomOpenHelper _openCallback = new RoomOpenHelper(configuration, new ContentDatabaseOpenHelperDelegate(this), "7e61d3d11573a3e1c389884537dbfa3b", "3886ba580be44b84669ee4df21527cdd");
    SupportSQLiteOpenHelper.Configuration.Builder _configBuilder = new SupportSQLiteOpenHelper.Configuration.Builder(configuration.context);
    _configBuilder.name(configuration.name);
    _configBuilder = _configBuilder.callback(_openCallback);
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = _configBuilder.build();
    // The factory from the configuration builds the helper, with this database's name and the Room
    // callback attached.
    return configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
  }

  @Override
  public InvalidationTracker createInvalidationTracker() {
    // content_view is mapped to its three source tables, so observers of the view are notified
    // whenever base, local or cloud changes; the constructor then lists the six tables tracked
    // directly.
    final HashMap _viewTables = new HashMap<>(0);
    HashMap<String, Set<String>> _shadowTablesMap = new HashMap<String, Set<String>>(1);
    // content_view is built from these tables
    final HashSet<String> _contentViewTables = new HashSet<String>(3);
    _contentViewTables.add("base");
    _contentViewTables.add("local");
    _contentViewTables.add("cloud");
    _shadowTablesMap.put("content_view", _contentViewTables);
    return new InvalidationTracker(this, _viewTables, _shadowTablesMap, "base","local","cloud","album","album_relation","operation");
  }

  @Override
  public Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    // Every DAO maps to an empty list, so none of them needs a converter instance registered
    // through the database builder.
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(AlbumDao.class, Collections.emptyList());
    _typeConvertersMap.put(OperationDao.class, Collections.emptyList());
    _typeConvertersMap.put(ContentDao.class, Collections.emptyList());
    _typeConvertersMap.put(ViewDao.class, Collections.emptyList());
    _typeConvertersMap.put(CacheDao.class, Collections.emptyList());
    _typeConvertersMap.put(AlbumRelationDao.class, Collections.emptyList());
    return _typeConvertersMap;
  }

  @Override
  public Set getRequiredAutoMigrationSpecs() {
    // An empty set, so no auto-migration spec is required.
    final HashSet _autoMigrationSpecsSet = new HashSet<>();
    return _autoMigrationSpecsSet;
  }

  @Override
  public List getAutoMigrations(Map autoMigrationSpecs) {
    // An empty list, so no migrations are run automatically.
    final List _autoMigrations = new ArrayList<>();
    return _autoMigrations;
  }

  @Override
  public AlbumDao getAlbumDao() {
    // Fast path without locking; once the field is set, later calls return here.
    if (_albumDao != null) {
      return _albumDao;
    } else {
      synchronized(this) {
        if(_albumDao == null) {
          // The DAO is fully wired in a local first and assigned to the volatile field only at the
          // end, so no thread ever sees it with converters, database or adapters still unset.
          final AlbumDao albumDao = new AlbumDao();
          albumDao.converters = new ContentConverters();
          albumDao.database = this;
          albumDao.insertAdapter = new DaoInsertAdapter(albumDao, this, 2);
          albumDao.updateAdapter = new DaoUpdateAdapter(albumDao, this, 2);
          albumDao.sharedStatement = new DaoSharedStatement(this, 2);
          _albumDao = albumDao;
        }
        return _albumDao;
      }
    }
  }

  @Override
  public CacheDao getCacheDao() {
    if (_cacheDao != null) {
      return _cacheDao;
    } else {
      synchronized(this) {
        if(_cacheDao == null) {
          // Here the constructor alone sets up the DAO, so a single assignment publishes it.
          _cacheDao = new CacheDao(this);
        }
        return _cacheDao;
      }
    }
  }

  @Override
  public ContentDao getContentDao() {
    if (_contentDao != null) {
      return _contentDao;
    } else {
      synchronized(this) {
        if(_contentDao == null) {
          _contentDao = new ContentDao(this);
        }
        return _contentDao;
      }
    }
  }

  @Override
  public AlbumRelationDao getAlbumRelationDao() {
    if (_albumRelationDao != null) {
      return _albumRelationDao;
    } else {
      synchronized(this) {
        if(_albumRelationDao == null) {
          // Same publish-after-setup order as the album DAO, but only converters and the database
          // are set.
          final AlbumRelationDao albumRelationDao = new AlbumRelationDao();
          albumRelationDao.converters = new ContentConverters();
          albumRelationDao.database = this;
          _albumRelationDao = albumRelationDao;
        }
        return _albumRelationDao;
      }
    }
  }

  @Override
  public OperationDao getOperationDao() {
    if (_operationDao != null) {
      return _operationDao;
    } else {
      synchronized(this) {
        if(_operationDao == null) {
          _operationDao = new OperationDao(this);
        }
        return _operationDao;
      }
    }
  }

  @Override
  public ViewDao getViewDao() {
    if (_viewDao != null) {
      return _viewDao;
    } else {
      synchronized(this) {
        if(_viewDao == null) {
          _viewDao = new ViewDao(this);
        }
        return _viewDao;
      }
    }
  }
}
