/*
 * Room's concrete database for AppDatabase. It creates the version-1 schema on a fresh file,
 * verifies an existing file's tables column by column against what the entities expect, and hands
 * out one lazily built instance of each DAO. createOpenHelper wires all schema callbacks into the
 * SQLite open helper, createInvalidationTracker lists the tables that observers can watch, and
 * clearAllTables wipes every table in one transaction. The full-text table over group messages is
 * kept current only by four triggers, which migrations drop and then recreate.
 */
package com.jalvodor.messenger.data.local;

import androidx.annotation.NonNull;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomMasterTable;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.FtsTableInfo;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The Room database behind AppDatabase: creates and checks the schema (version 1) and hands out one
 * instance of each DAO. group_messages_fts is an external-content FTS4 index over group_messages,
 * kept in step by the room_fts_content_sync triggers.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class AppDatabase_Impl extends AppDatabase {
  // Each DAO cache starts null and is filled on first request by its getter below; volatile makes
  // a DAO published under the lock visible to threads that read it without locking.
  private volatile ContactDao _contactDao;

  private volatile MessageDao _messageDao;

  private volatile ReactionDao _reactionDao;

  private volatile GroupDao _groupDao;

  private volatile BotDao _botDao;

  private volatile ScheduledCallDao _scheduledCallDao;

  private volatile CallHistoryDao _callHistoryDao;

  // Room calls this once while building the database. The returned helper opens the file only when
  // first used, and the callback built here then decides whether to create tables, migrate or only
  // validate.
  @Override
  @NonNull
  protected SupportSQLiteOpenHelper createOpenHelper(@NonNull final DatabaseConfiguration config) {
    // The delegate's version 1 is compared with the file's stored version. The two strings after
    // the delegate are the identity values RoomOpenHelper checks against room_master_table on
    // open. The first is the same string createAllTables writes, so the two must always match or
    // opening fails.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(@NonNull final SupportSQLiteDatabase db) {
        // Runs only for a brand-new file. IF NOT EXISTS lets a statement run over a table that is
        // already present without error. Every column list here must agree with onValidateSchema
        // below, or a freshly created database would fail its own check.
        db.execSQL("CREATE TABLE IF NOT EXISTS `contacts` (`publicKey` TEXT NOT NULL, `alias` TEXT NOT NULL, `profilePicture` BLOB, `isVerified` INTEGER NOT NULL, `isBlocked` INTEGER NOT NULL, `lastSeen` INTEGER, `createdAt` INTEGER NOT NULL, PRIMARY KEY(`publicKey`))");
        // Columns lacking NOT NULL, such as encryptedContent, mediaData, replyToId and editedAt,
        // are the only ones that may hold SQL NULL. onValidateSchema checks the same nullability,
        // so a change here must also be made there.
        db.execSQL("CREATE TABLE IF NOT EXISTS `messages` (`id` TEXT NOT NULL, `senderPublicKey` TEXT NOT NULL, `recipientPublicKey` TEXT NOT NULL, `content` TEXT NOT NULL, `encryptedContent` BLOB, `timestamp` INTEGER NOT NULL, `isFromMe` INTEGER NOT NULL, `isRead` INTEGER NOT NULL, `isDelivered` INTEGER NOT NULL, `deliveryMethod` TEXT NOT NULL, `mediaType` TEXT, `mediaData` BLOB, `replyToId` TEXT, `isDeleted` INTEGER NOT NULL, `editedAt` INTEGER, `isDeletedForEveryone` INTEGER NOT NULL, `editedContent` TEXT, `isViewOnce` INTEGER NOT NULL, `viewOnceOpened` INTEGER NOT NULL, `viewOnceOpenedAt` INTEGER, `isFailed` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        // message_reactions, like every table here, declares no foreign key, so SQLite itself does
        // not tie a reaction's messageId to a row in messages.
        db.execSQL("CREATE TABLE IF NOT EXISTS `message_reactions` (`id` TEXT NOT NULL, `messageId` TEXT NOT NULL, `senderPublicKey` TEXT NOT NULL, `emoji` TEXT NOT NULL, `timestamp` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        // memberPublicKeys and adminPublicKeys are each one TEXT column in the group row; there is
        // no separate membership table for SQL to join.
        db.execSQL("CREATE TABLE IF NOT EXISTS `groups` (`id` TEXT NOT NULL, `name` TEXT NOT NULL, `description` TEXT NOT NULL, `creatorPublicKey` TEXT NOT NULL, `memberPublicKeys` TEXT NOT NULL, `adminPublicKeys` TEXT NOT NULL, `groupImage` BLOB, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, `lastActivity` INTEGER NOT NULL, `isPublic` INTEGER NOT NULL, `isMuted` INTEGER NOT NULL, `encryptionKey` BLOB, `pinnedMessageId` TEXT, PRIMARY KEY(`id`))");
        db.execSQL("CREATE TABLE IF NOT EXISTS `group_messages` (`id` TEXT NOT NULL, `groupId` TEXT NOT NULL, `senderPublicKey` TEXT NOT NULL, `senderName` TEXT NOT NULL, `content` TEXT NOT NULL, `timestamp` INTEGER NOT NULL, `isFromMe` INTEGER NOT NULL, `isRead` INTEGER NOT NULL, `isReadByRecipient` INTEGER NOT NULL, `isDeleted` INTEGER NOT NULL, `mediaType` TEXT, `mediaData` BLOB, `replyToId` TEXT, `reactions` TEXT NOT NULL, PRIMARY KEY(`id`))");
        // content=`group_messages` makes this an external-content FTS4 table: it stores only the
        // search index and reads the text itself from group_messages by rowid. Rows are linked by
        // group_messages' implicit integer rowid, not by its TEXT id, and nothing is indexed
        // unless the triggers below put it there.
        db.execSQL("CREATE VIRTUAL TABLE IF NOT EXISTS `group_messages_fts` USING FTS4(`content` TEXT NOT NULL, content=`group_messages`)");
        // Flag columns such as isEnabled are plain INTEGER NOT NULL; SQLite enforces no 0-or-1
        // range on them.
        db.execSQL("CREATE TABLE IF NOT EXISTS `bots` (`id` TEXT NOT NULL, `token` TEXT NOT NULL, `name` TEXT NOT NULL, `username` TEXT NOT NULL, `description` TEXT NOT NULL, `avatarEmoji` TEXT NOT NULL, `type` TEXT NOT NULL, `isEnabled` INTEGER NOT NULL, `permissions` TEXT NOT NULL, `webhookURL` TEXT, `scriptContent` TEXT, `assignedGroups` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `lastActivity` INTEGER, `messagesSent` INTEGER NOT NULL, `ownerPublicKey` TEXT NOT NULL, PRIMARY KEY(`id`))");
        // condition and responseTemplate are both NOT NULL TEXT, so every trigger row carries both
        // values, even if one is an empty string.
        db.execSQL("CREATE TABLE IF NOT EXISTS `bot_triggers` (`id` TEXT NOT NULL, `botId` TEXT NOT NULL, `type` TEXT NOT NULL, `condition` TEXT NOT NULL, `responseTemplate` TEXT NOT NULL, `isActive` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        db.execSQL("CREATE TABLE IF NOT EXISTS `bot_messages` (`id` TEXT NOT NULL, `botId` TEXT NOT NULL, `groupId` TEXT, `content` TEXT NOT NULL, `timestamp` INTEGER NOT NULL, `isFromBot` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        db.execSQL("CREATE TABLE IF NOT EXISTS `scheduled_calls` (`id` TEXT NOT NULL, `creatorPublicKey` TEXT NOT NULL, `peerPublicKey` TEXT NOT NULL, `scheduledTime` INTEGER NOT NULL, `timezone` TEXT NOT NULL, `isVideoCall` INTEGER NOT NULL, `status` TEXT NOT NULL, `myResponse` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        db.execSQL("CREATE TABLE IF NOT EXISTS `call_history` (`callId` TEXT NOT NULL, `peerPublicKey` TEXT NOT NULL, `peerName` TEXT NOT NULL, `isOutgoing` INTEGER NOT NULL, `isVideoCall` INTEGER NOT NULL, `startTime` INTEGER NOT NULL, `endTime` INTEGER, `duration` INTEGER NOT NULL, `status` TEXT NOT NULL, PRIMARY KEY(`callId`))");
        // These four triggers keep the index in step with group_messages. Removal runs BEFORE the
        // change, while the content table still holds the old text that FTS4 reads to find the
        // tokens to drop; insertion runs AFTER, once the new text is stored. Example: editing the
        // row with rowid 7 from "hi" to "hello" first deletes docid 7 using "hi", then inserts
        // docid 7 with "hello".
        db.execSQL("CREATE TRIGGER IF NOT EXISTS room_fts_content_sync_group_messages_fts_BEFORE_UPDATE BEFORE UPDATE ON `group_messages` BEGIN DELETE FROM `group_messages_fts` WHERE `docid`=OLD.`rowid`; END");
        db.execSQL("CREATE TRIGGER IF NOT EXISTS room_fts_content_sync_group_messages_fts_BEFORE_DELETE BEFORE DELETE ON `group_messages` BEGIN DELETE FROM `group_messages_fts` WHERE `docid`=OLD.`rowid`; END");
        db.execSQL("CREATE TRIGGER IF NOT EXISTS room_fts_content_sync_group_messages_fts_AFTER_UPDATE AFTER UPDATE ON `group_messages` BEGIN INSERT INTO `group_messages_fts`(`docid`, `content`) VALUES (NEW.`rowid`, NEW.`content`); END");
        // Insertion runs only AFTER, since the new rowid and content exist only once the row is
        // written.
        db.execSQL("CREATE TRIGGER IF NOT EXISTS room_fts_content_sync_group_messages_fts_AFTER_INSERT AFTER INSERT ON `group_messages` BEGIN INSERT INTO `group_messages_fts`(`docid`, `content`) VALUES (NEW.`rowid`, NEW.`content`); END");
        // Creates Room's bookkeeping table; the identity string stored next is what RoomOpenHelper
        // compares on every open.
        db.execSQL(RoomMasterTable.CREATE_QUERY);
        // INSERT OR REPLACE writes the identity row whether or not one already exists.
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '06dbe6861e0590ffb88a68886cd4d49d')");
      }

      @Override
      public void dropAllTables(@NonNull final SupportSQLiteDatabase db) {
        // Runs when Room resets the file instead of migrating it. Every table, including the FTS
        // table, is dropped so that createAllTables can rebuild the full set; the triggers on
        // group_messages go away with that table.
        db.execSQL("DROP TABLE IF EXISTS `contacts`");
        db.execSQL("DROP TABLE IF EXISTS `messages`");
        db.execSQL("DROP TABLE IF EXISTS `message_reactions`");
        db.execSQL("DROP TABLE IF EXISTS `groups`");
        db.execSQL("DROP TABLE IF EXISTS `group_messages`");
        db.execSQL("DROP TABLE IF EXISTS `group_messages_fts`");
        db.execSQL("DROP TABLE IF EXISTS `bots`");
        db.execSQL("DROP TABLE IF EXISTS `bot_triggers`");
        db.execSQL("DROP TABLE IF EXISTS `bot_messages`");
        db.execSQL("DROP TABLE IF EXISTS `scheduled_calls`");
        db.execSQL("DROP TABLE IF EXISTS `call_history`");
        // The callback list is read once into a local and checked for null, since the builder may
        // register none; each callback is told that the data was wiped.
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onDestructiveMigration(db);
          }
        }
      }

      @Override
      public void onCreate(@NonNull final SupportSQLiteDatabase db) {
        // Runs after createAllTables, and only on a new file, so callbacks here can seed rows into
        // tables that already exist.
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onCreate(db);
          }
        }
      }

      @Override
      public void onOpen(@NonNull final SupportSQLiteDatabase db) {
        // mDatabase is set and the invalidation tracker is initialized on this connection before
        // any user callback runs, so a callback's own queries go through a database that is ready
        // and tracked.
        mDatabase = db;
        internalInitInvalidationTracker(db);
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onOpen(db);
          }
        }
      }

      @Override
      public void onPreMigrate(@NonNull final SupportSQLiteDatabase db) {
        // Removes every room_fts_content_sync trigger before migrations run, so a migration can
        // rebuild or copy group_messages without the triggers firing on each row or referring to a
        // table that is briefly gone.
        DBUtil.dropFtsSyncTriggers(db);
      }

      @Override
      public void onPostMigrate(@NonNull final SupportSQLiteDatabase db) {
        // Recreates the same four triggers after migrations finish. These statements must stay
        // identical to the ones in createAllTables, or a migrated database and a fresh one would
        // keep the index in step differently.
        db.execSQL("CREATE TRIGGER IF NOT EXISTS room_fts_content_sync_group_messages_fts_BEFORE_UPDATE BEFORE UPDATE ON `group_messages` BEGIN DELETE FROM `group_messages_fts` WHERE `docid`=OLD.`rowid`; END");
        db.execSQL("CREATE TRIGGER IF NOT EXISTS room_fts_content_sync_group_messages_fts_BEFORE_DELETE BEFORE DELETE ON `group_messages` BEGIN DELETE FROM `group_messages_fts` WHERE `docid`=OLD.`rowid`; END");
        db.execSQL("CREATE TRIGGER IF NOT EXISTS room_fts_content_sync_group_messages_fts_AFTER_UPDATE AFTER UPDATE ON `group_messages` BEGIN INSERT INTO `group_messages_fts`(`docid`, `content`) VALUES (NEW.`rowid`, NEW.`content`); END");
        db.execSQL("CREATE TRIGGER IF NOT EXISTS room_fts_content_sync_group_messages_fts_AFTER_INSERT AFTER INSERT ON `group_messages` BEGIN INSERT INTO `group_messages_fts`(`docid`, `content`) VALUES (NEW.`rowid`, NEW.`content`); END");
      }

      @Override
      @NonNull
      public RoomOpenHelper.ValidationResult onValidateSchema(@NonNull final SupportSQLiteDatabase db) {
        // Builds the expected shape of each table and compares it with what the file holds, one
        // table at a time. The first mismatch returns a failing result and the remaining tables
        // are not checked. Each map is sized to its table's column count, seven here.
        final HashMap<String, TableInfo.Column> _columnsContacts = new HashMap<String, TableInfo.Column>(7);
        // Column arguments are name, type, not-null, primary-key position, default value and
        // origin. publicKey is TEXT, NOT NULL, position 1 of the key, with no default; a 0
        // position, as for alias, means the column is outside the key.
        _columnsContacts.put("publicKey", new TableInfo.Column("publicKey", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsContacts.put("alias", new TableInfo.Column("alias", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsContacts.put("profilePicture", new TableInfo.Column("profilePicture", "BLOB", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsContacts.put("isVerified", new TableInfo.Column("isVerified", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsContacts.put("isBlocked", new TableInfo.Column("isBlocked", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsContacts.put("lastSeen", new TableInfo.Column("lastSeen", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsContacts.put("createdAt", new TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // Empty sets: the stored table is expected to have no foreign keys and no indices.
        final HashSet<TableInfo.ForeignKey> _foreignKeysContacts = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesContacts = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoContacts = new TableInfo("contacts", _columnsContacts, _foreignKeysContacts, _indicesContacts);
        // Reads the table's live columns, foreign keys and indices from the file; the equals call
        // below then compares them with the expected shape.
        final TableInfo _existingContacts = TableInfo.read(db, "contacts");
        if (!_infoContacts.equals(_existingContacts)) {
          // A false result makes opening fail. The message names the table, its entity class, and
          // the expected and found descriptions, so the differing column can be spotted.
          return new RoomOpenHelper.ValidationResult(false, "contacts(com.jalvodor.messenger.data.model.Contact).\n"
                  + " Expected:\n" + _infoContacts + "\n"
                  + " Found:\n" + _existingContacts);
        }
        // messages has 21 columns, with id as the single-column key. A stored table with a column
        // missing or added, or with one that differs in type affinity or nullability (for example
        // editedAt turned NOT NULL), fails here.
        final HashMap<String, TableInfo.Column> _columnsMessages = new HashMap<String, TableInfo.Column>(21);
        _columnsMessages.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessages.put("senderPublicKey", new TableInfo.Column("senderPublicKey", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessages.put("recipientPublicKey", new TableInfo.Column("recipientPublicKey", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessages.put("content", new TableInfo.Column("content", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessages.put("encryptedContent", new TableInfo.Column("encryptedContent", "BLOB", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessages.put("timestamp", new TableInfo.Column("timestamp", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessages.put("isFromMe", new TableInfo.Column("isFromMe", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessages.put("isRead", new TableInfo.Column("isRead", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessages.put("isDelivered", new TableInfo.Column("isDelivered", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessages.put("deliveryMethod", new TableInfo.Column("deliveryMethod", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessages.put("mediaType", new TableInfo.Column("mediaType", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessages.put("mediaData", new TableInfo.Column("mediaData", "BLOB", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessages.put("replyToId", new TableInfo.Column("replyToId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessages.put("isDeleted", new TableInfo.Column("isDeleted", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessages.put("editedAt", new TableInfo.Column("editedAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessages.put("isDeletedForEveryone", new TableInfo.Column("isDeletedForEveryone", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessages.put("editedContent", new TableInfo.Column("editedContent", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessages.put("isViewOnce", new TableInfo.Column("isViewOnce", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessages.put("viewOnceOpened", new TableInfo.Column("viewOnceOpened", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessages.put("viewOnceOpenedAt", new TableInfo.Column("viewOnceOpenedAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessages.put("isFailed", new TableInfo.Column("isFailed", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysMessages = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesMessages = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoMessages = new TableInfo("messages", _columnsMessages, _foreignKeysMessages, _indicesMessages);
        final TableInfo _existingMessages = TableInfo.read(db, "messages");
        if (!_infoMessages.equals(_existingMessages)) {
          return new RoomOpenHelper.ValidationResult(false, "messages(com.jalvodor.messenger.data.model.Message).\n"
                  + " Expected:\n" + _infoMessages + "\n"
                  + " Found:\n" + _existingMessages);
        }
        // message_reactions is keyed on its own id alone; messageId and senderPublicKey are
        // ordinary NOT NULL columns with no index.
        final HashMap<String, TableInfo.Column> _columnsMessageReactions = new HashMap<String, TableInfo.Column>(5);
        _columnsMessageReactions.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessageReactions.put("messageId", new TableInfo.Column("messageId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessageReactions.put("senderPublicKey", new TableInfo.Column("senderPublicKey", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessageReactions.put("emoji", new TableInfo.Column("emoji", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessageReactions.put("timestamp", new TableInfo.Column("timestamp", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysMessageReactions = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesMessageReactions = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoMessageReactions = new TableInfo("message_reactions", _columnsMessageReactions, _foreignKeysMessageReactions, _indicesMessageReactions);
        final TableInfo _existingMessageReactions = TableInfo.read(db, "message_reactions");
        if (!_infoMessageReactions.equals(_existingMessageReactions)) {
          return new RoomOpenHelper.ValidationResult(false, "message_reactions(com.jalvodor.messenger.data.model.MessageReaction).\n"
                  + " Expected:\n" + _infoMessageReactions + "\n"
                  + " Found:\n" + _existingMessageReactions);
        }
        // The nullable columns here are groupImage, encryptionKey and pinnedMessageId; every other
        // group column must be NOT NULL in the stored table.
        final HashMap<String, TableInfo.Column> _columnsGroups = new HashMap<String, TableInfo.Column>(14);
        _columnsGroups.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGroups.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGroups.put("description", new TableInfo.Column("description", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGroups.put("creatorPublicKey", new TableInfo.Column("creatorPublicKey", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGroups.put("memberPublicKeys", new TableInfo.Column("memberPublicKeys", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGroups.put("adminPublicKeys", new TableInfo.Column("adminPublicKeys", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGroups.put("groupImage", new TableInfo.Column("groupImage", "BLOB", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGroups.put("createdAt", new TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGroups.put("updatedAt", new TableInfo.Column("updatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGroups.put("lastActivity", new TableInfo.Column("lastActivity", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGroups.put("isPublic", new TableInfo.Column("isPublic", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGroups.put("isMuted", new TableInfo.Column("isMuted", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGroups.put("encryptionKey", new TableInfo.Column("encryptionKey", "BLOB", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGroups.put("pinnedMessageId", new TableInfo.Column("pinnedMessageId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysGroups = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesGroups = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoGroups = new TableInfo("groups", _columnsGroups, _foreignKeysGroups, _indicesGroups);
        final TableInfo _existingGroups = TableInfo.read(db, "groups");
        if (!_infoGroups.equals(_existingGroups)) {
          return new RoomOpenHelper.ValidationResult(false, "groups(com.jalvodor.messenger.data.model.Group).\n"
                  + " Expected:\n" + _infoGroups + "\n"
                  + " Found:\n" + _existingGroups);
        }
        // group_messages is checked as an ordinary table, though its rowid also serves as the FTS
        // docid. reactions is NOT NULL TEXT, unlike mediaType or replyToId, so every stored group
        // message holds some value there.
        final HashMap<String, TableInfo.Column> _columnsGroupMessages = new HashMap<String, TableInfo.Column>(14);
        _columnsGroupMessages.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGroupMessages.put("groupId", new TableInfo.Column("groupId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGroupMessages.put("senderPublicKey", new TableInfo.Column("senderPublicKey", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGroupMessages.put("senderName", new TableInfo.Column("senderName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGroupMessages.put("content", new TableInfo.Column("content", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGroupMessages.put("timestamp", new TableInfo.Column("timestamp", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGroupMessages.put("isFromMe", new TableInfo.Column("isFromMe", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGroupMessages.put("isRead", new TableInfo.Column("isRead", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGroupMessages.put("isReadByRecipient", new TableInfo.Column("isReadByRecipient", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGroupMessages.put("isDeleted", new TableInfo.Column("isDeleted", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGroupMessages.put("mediaType", new TableInfo.Column("mediaType", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGroupMessages.put("mediaData", new TableInfo.Column("mediaData", "BLOB", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGroupMessages.put("replyToId", new TableInfo.Column("replyToId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGroupMessages.put("reactions", new TableInfo.Column("reactions", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysGroupMessages = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesGroupMessages = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoGroupMessages = new TableInfo("group_messages", _columnsGroupMessages, _foreignKeysGroupMessages, _indicesGroupMessages);
        final TableInfo _existingGroupMessages = TableInfo.read(db, "group_messages");
        if (!_infoGroupMessages.equals(_existingGroupMessages)) {
          return new RoomOpenHelper.ValidationResult(false, "group_messages(com.jalvodor.messenger.data.model.GroupMessage).\n"
                  + " Expected:\n" + _infoGroupMessages + "\n"
                  + " Found:\n" + _existingGroupMessages);
        }
        // The FTS table is checked differently: only its name, its column set {content} and the
        // options in its create statement are compared. Changing the content= option or adding a
        // column fails validation, while column types are not compared at all.
        final HashSet<String> _columnsGroupMessagesFts = new HashSet<String>(1);
        _columnsGroupMessagesFts.add("content");
        final FtsTableInfo _infoGroupMessagesFts = new FtsTableInfo("group_messages_fts", _columnsGroupMessagesFts, "CREATE VIRTUAL TABLE IF NOT EXISTS `group_messages_fts` USING FTS4(`content` TEXT NOT NULL, content=`group_messages`)");
        // FtsTableInfo.read parses the stored table's create statement to recover its columns and
        // options for the comparison.
        final FtsTableInfo _existingGroupMessagesFts = FtsTableInfo.read(db, "group_messages_fts");
        if (!_infoGroupMessagesFts.equals(_existingGroupMessagesFts)) {
          return new RoomOpenHelper.ValidationResult(false, "group_messages_fts(com.jalvodor.messenger.data.model.GroupMessageFts).\n"
                  + " Expected:\n" + _infoGroupMessagesFts + "\n"
                  + " Found:\n" + _existingGroupMessagesFts);
        }
        // bots holds 16 columns. type and isEnabled are the fields OSHIApplication's start-up
        // check reads, and webhookURL, scriptContent and lastActivity are the only nullable ones.
        final HashMap<String, TableInfo.Column> _columnsBots = new HashMap<String, TableInfo.Column>(16);
        _columnsBots.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBots.put("token", new TableInfo.Column("token", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBots.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBots.put("username", new TableInfo.Column("username", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBots.put("description", new TableInfo.Column("description", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBots.put("avatarEmoji", new TableInfo.Column("avatarEmoji", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBots.put("type", new TableInfo.Column("type", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBots.put("isEnabled", new TableInfo.Column("isEnabled", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBots.put("permissions", new TableInfo.Column("permissions", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBots.put("webhookURL", new TableInfo.Column("webhookURL", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBots.put("scriptContent", new TableInfo.Column("scriptContent", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBots.put("assignedGroups", new TableInfo.Column("assignedGroups", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBots.put("createdAt", new TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBots.put("lastActivity", new TableInfo.Column("lastActivity", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBots.put("messagesSent", new TableInfo.Column("messagesSent", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBots.put("ownerPublicKey", new TableInfo.Column("ownerPublicKey", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysBots = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesBots = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoBots = new TableInfo("bots", _columnsBots, _foreignKeysBots, _indicesBots);
        final TableInfo _existingBots = TableInfo.read(db, "bots");
        if (!_infoBots.equals(_existingBots)) {
          return new RoomOpenHelper.ValidationResult(false, "bots(com.jalvodor.messenger.data.model.OSHIBot).\n"
                  + " Expected:\n" + _infoBots + "\n"
                  + " Found:\n" + _existingBots);
        }
        // bot_triggers and bot_messages refer to bots only through a botId TEXT column, with no
        // foreign key expected; in bot_messages, groupId may be null.
        final HashMap<String, TableInfo.Column> _columnsBotTriggers = new HashMap<String, TableInfo.Column>(6);
        _columnsBotTriggers.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBotTriggers.put("botId", new TableInfo.Column("botId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBotTriggers.put("type", new TableInfo.Column("type", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBotTriggers.put("condition", new TableInfo.Column("condition", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBotTriggers.put("responseTemplate", new TableInfo.Column("responseTemplate", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBotTriggers.put("isActive", new TableInfo.Column("isActive", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysBotTriggers = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesBotTriggers = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoBotTriggers = new TableInfo("bot_triggers", _columnsBotTriggers, _foreignKeysBotTriggers, _indicesBotTriggers);
        final TableInfo _existingBotTriggers = TableInfo.read(db, "bot_triggers");
        if (!_infoBotTriggers.equals(_existingBotTriggers)) {
          return new RoomOpenHelper.ValidationResult(false, "bot_triggers(com.jalvodor.messenger.data.model.BotTrigger).\n"
                  + " Expected:\n" + _infoBotTriggers + "\n"
                  + " Found:\n" + _existingBotTriggers);
        }
        final HashMap<String, TableInfo.Column> _columnsBotMessages = new HashMap<String, TableInfo.Column>(6);
        _columnsBotMessages.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBotMessages.put("botId", new TableInfo.Column("botId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBotMessages.put("groupId", new TableInfo.Column("groupId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBotMessages.put("content", new TableInfo.Column("content", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBotMessages.put("timestamp", new TableInfo.Column("timestamp", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBotMessages.put("isFromBot", new TableInfo.Column("isFromBot", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysBotMessages = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesBotMessages = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoBotMessages = new TableInfo("bot_messages", _columnsBotMessages, _foreignKeysBotMessages, _indicesBotMessages);
        final TableInfo _existingBotMessages = TableInfo.read(db, "bot_messages");
        if (!_infoBotMessages.equals(_existingBotMessages)) {
          return new RoomOpenHelper.ValidationResult(false, "bot_messages(com.jalvodor.messenger.data.model.BotMessage).\n"
                  + " Expected:\n" + _infoBotMessages + "\n"
                  + " Found:\n" + _existingBotMessages);
        }
        // scheduled_calls keeps scheduledTime as INTEGER beside a separate timezone TEXT column,
        // and every column here is NOT NULL.
        final HashMap<String, TableInfo.Column> _columnsScheduledCalls = new HashMap<String, TableInfo.Column>(9);
        _columnsScheduledCalls.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsScheduledCalls.put("creatorPublicKey", new TableInfo.Column("creatorPublicKey", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsScheduledCalls.put("peerPublicKey", new TableInfo.Column("peerPublicKey", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsScheduledCalls.put("scheduledTime", new TableInfo.Column("scheduledTime", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsScheduledCalls.put("timezone", new TableInfo.Column("timezone", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsScheduledCalls.put("isVideoCall", new TableInfo.Column("isVideoCall", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsScheduledCalls.put("status", new TableInfo.Column("status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsScheduledCalls.put("myResponse", new TableInfo.Column("myResponse", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsScheduledCalls.put("createdAt", new TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysScheduledCalls = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesScheduledCalls = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoScheduledCalls = new TableInfo("scheduled_calls", _columnsScheduledCalls, _foreignKeysScheduledCalls, _indicesScheduledCalls);
        final TableInfo _existingScheduledCalls = TableInfo.read(db, "scheduled_calls");
        if (!_infoScheduledCalls.equals(_existingScheduledCalls)) {
          return new RoomOpenHelper.ValidationResult(false, "scheduled_calls(com.jalvodor.messenger.data.local.ScheduledCallRecord).\n"
                  + " Expected:\n" + _infoScheduledCalls + "\n"
                  + " Found:\n" + _existingScheduledCalls);
        }
        // call_history is keyed on callId rather than id; endTime is its only nullable column.
        final HashMap<String, TableInfo.Column> _columnsCallHistory = new HashMap<String, TableInfo.Column>(9);
        _columnsCallHistory.put("callId", new TableInfo.Column("callId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCallHistory.put("peerPublicKey", new TableInfo.Column("peerPublicKey", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCallHistory.put("peerName", new TableInfo.Column("peerName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCallHistory.put("isOutgoing", new TableInfo.Column("isOutgoing", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCallHistory.put("isVideoCall", new TableInfo.Column("isVideoCall", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCallHistory.put("startTime", new TableInfo.Column("startTime", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCallHistory.put("endTime", new TableInfo.Column("endTime", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCallHistory.put("duration", new TableInfo.Column("duration", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCallHistory.put("status", new TableInfo.Column("status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysCallHistory = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesCallHistory = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoCallHistory = new TableInfo("call_history", _columnsCallHistory, _foreignKeysCallHistory, _indicesCallHistory);
        final TableInfo _existingCallHistory = TableInfo.read(db, "call_history");
        if (!_infoCallHistory.equals(_existingCallHistory)) {
          return new RoomOpenHelper.ValidationResult(false, "call_history(com.jalvodor.messenger.data.model.CallHistoryEntry).\n"
                  + " Expected:\n" + _infoCallHistory + "\n"
                  + " Found:\n" + _existingCallHistory);
        }
        // Reached only when all ten ordinary tables and the FTS table match; a null message goes
        // with the success flag.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "06dbe6861e0590ffb88a68886cd4d49d", "9440536ec6971e552131bdcebe993dda");
    // config.name becomes the file name; a null name gives an in-memory database that disappears
    // when it is closed.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
    // The factory comes from the database configuration, so the actual SQLite open helper is
    // whatever the builder chose; the callback above is attached to it.
    final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  @NonNull
  protected InvalidationTracker createInvalidationTracker() {
    // Maps the FTS table to its content table, so an observer of group_messages_fts is also told
    // of writes to group_messages, where changes land before the triggers carry them into the
    // index.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(1);
    _shadowTablesMap.put("group_messages_fts", "group_messages");
    // Empty: the schema defines no views, so no observed name expands to other tables.
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // Only these eleven names can be observed; an observer that names any other table is rejected.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "contacts","messages","message_reactions","groups","group_messages","group_messages_fts","bots","bot_triggers","bot_messages","scheduled_calls","call_history");
  }

  @Override
  public void clearAllTables() {
    // Fails when called on the main thread unless the builder allowed main-thread queries, since
    // the deletes, checkpoint and VACUUM below block on disk work.
    super.assertNotMainThread();
    // getWritableDatabase opens the file if it is not open yet, which first runs the create,
    // migrate or validate callbacks above.
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // All deletes share one transaction: if any of them fails, setTransactionSuccessful is never
      // reached and endTransaction rolls every table back.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `contacts`");
      _db.execSQL("DELETE FROM `messages`");
      _db.execSQL("DELETE FROM `message_reactions`");
      _db.execSQL("DELETE FROM `groups`");
      // Deleting from group_messages fires the BEFORE DELETE trigger for each row, removing its
      // index entry; the FTS table is then emptied explicitly as well.
      _db.execSQL("DELETE FROM `group_messages`");
      _db.execSQL("DELETE FROM `group_messages_fts`");
      _db.execSQL("DELETE FROM `bots`");
      _db.execSQL("DELETE FROM `bot_triggers`");
      _db.execSQL("DELETE FROM `bot_messages`");
      _db.execSQL("DELETE FROM `scheduled_calls`");
      _db.execSQL("DELETE FROM `call_history`");
      // Marks the transaction for commit; reached only after all eleven deletes succeed.
      super.setTransactionSuccessful();
    } finally {
      // The finally block runs even when a delete throws, so the transaction is always ended and
      // the checkpoint and VACUUM are still attempted.
      super.endTransaction();
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // VACUUM cannot run inside a transaction; if a caller's outer transaction is still open
      // here, the file is left unvacuumed.
      if (!_db.inTransaction()) {
        // Rebuilds the file so that space freed by the deletes is given back.
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  @NonNull
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    // Lists, for each DAO, the converter classes its queries use; Room checks this map against
    // converter instances supplied to the builder when the database is built.
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(ContactDao.class, ContactDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(MessageDao.class, MessageDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(ReactionDao.class, ReactionDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(GroupDao.class, GroupDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(BotDao.class, BotDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(ScheduledCallDao.class, ScheduledCallDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(CallHistoryDao.class, CallHistoryDao_Impl.getRequiredConverters());
    // A fresh map on every call, so a caller may change it without affecting later calls.
    return _typeConvertersMap;
  }

  @Override
  @NonNull
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    // Empty: no automatic migration needs a spec class.
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  @NonNull
  public List<Migration> getAutoMigrations(
      @NonNull final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    // Empty, so Room has no automatic path past version 1; any change of version relies on
    // migrations or settings supplied to the builder.
    final List<Migration> _autoMigrations = new ArrayList<Migration>();
    return _autoMigrations;
  }

  @Override
  public ContactDao contactDao() {
    // Double-checked creation: after the first call, the volatile read returns the cached DAO
    // without locking. The check is repeated inside the lock so that two threads that both saw
    // null create only one ContactDao.
    if (_contactDao != null) {
      return _contactDao;
    } else {
      // Locks on the database itself, the monitor shared by all seven getters, so first creations
      // of different DAOs wait on one another, but only once each.
      synchronized(this) {
        if(_contactDao == null) {
          // The DAO receives this database and runs all of its queries through it.
          _contactDao = new ContactDao_Impl(this);
        }
        return _contactDao;
      }
    }
  }

  @Override
  public MessageDao messageDao() {
    // Same creation pattern: one MessageDao per database instance, however many callers ask.
    if (_messageDao != null) {
      return _messageDao;
    } else {
      synchronized(this) {
        if(_messageDao == null) {
          _messageDao = new MessageDao_Impl(this);
        }
        return _messageDao;
      }
    }
  }

  @Override
  public ReactionDao reactionDao() {
    // One ReactionDao per database, bound at construction to this database instance.
    if (_reactionDao != null) {
      return _reactionDao;
    } else {
      synchronized(this) {
        if(_reactionDao == null) {
          _reactionDao = new ReactionDao_Impl(this);
        }
        return _reactionDao;
      }
    }
  }

  @Override
  public GroupDao groupDao() {
    // GroupDao is created the same way, and callers on any thread receive the same instance.
    if (_groupDao != null) {
      return _groupDao;
    } else {
      synchronized(this) {
        if(_groupDao == null) {
          _groupDao = new GroupDao_Impl(this);
        }
        return _groupDao;
      }
    }
  }

  @Override
  public BotDao botDao() {
    // OSHIApplication's start-up coroutine reaches this from an IO thread; if the UI asks at the
    // same moment, the lock still yields a single BotDao.
    if (_botDao != null) {
      return _botDao;
    } else {
      synchronized(this) {
        if(_botDao == null) {
          _botDao = new BotDao_Impl(this);
        }
        return _botDao;
      }
    }
  }

  @Override
  public ScheduledCallDao scheduledCallDao() {
    // One ScheduledCallDao per database, created on the first request.
    if (_scheduledCallDao != null) {
      return _scheduledCallDao;
    } else {
      synchronized(this) {
        if(_scheduledCallDao == null) {
          _scheduledCallDao = new ScheduledCallDao_Impl(this);
        }
        return _scheduledCallDao;
      }
    }
  }

  @Override
  public CallHistoryDao callHistoryDao() {
    // Last of the seven getters; CallHistoryDao is also created at most once per database
    // instance.
    if (_callHistoryDao != null) {
      return _callHistoryDao;
    } else {
      synchronized(this) {
        if(_callHistoryDao == null) {
          _callHistoryDao = new CallHistoryDao_Impl(this);
        }
        return _callHistoryDao;
      }
    }
  }
}
