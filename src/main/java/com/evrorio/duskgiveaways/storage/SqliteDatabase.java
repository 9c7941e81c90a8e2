/*
 * Stores giveaways, participants, escrow records, reward payouts, bans and an audit log in SQLite
 * or MySQL through a HikariCP pool. One class serves both engines, and a flag chosen at
 * construction switches the dialect for schema creation, ignore-on-duplicate inserts and ban
 * upserts. Multi-step changes run through tx on a single connection and commit together. State
 * changes are conditional UPDATEs that check the current status and bump revision, so a caller
 * holding stale state gets false or empty back. A giveaway moves from ESCROW_PENDING through
 * ACTIVE and ENDING to ENDED or CANCELLED, and a payout moves from PENDING through EXECUTING to
 * DELIVERED, to AMBIGUOUS, or back to PENDING.
 */
package com.evrorio.duskgiveaways.storage;

import com.evrorio.duskgiveaways.model.Giveaway;
import com.evrorio.duskgiveaways.model.GiveawayBan;
import com.evrorio.duskgiveaways.model.GiveawayStatus;
import com.evrorio.duskgiveaways.model.Payout;
import com.evrorio.duskgiveaways.model.PayoutStatus;
import com.evrorio.duskgiveaways.model.RewardType;
import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.logging.Logger;

/**
 * Every public method opens its own pooled connection, or one tx connection, and closes it before
 * returning, so no connection is held between calls.
 */
public final class SqliteDatabase implements Database {
    private final HikariDataSource pool;
    private final Logger logger;
    /**
     * Chooses the MySQL statements in migrate, join and ban; false selects the SQLite forms.
     */
    private final boolean mysql;

    /**
     * Opens a SQLite file at the absolute path of the given file with exactly one pooled
     * connection, so all work goes through one connection in order. A second getConnection while
     * that connection is held waits up to the 5000 ms connection timeout and then fails.
     * busy_timeout is set on every new connection through the init SQL.
     */
    public SqliteDatabase(File file, int poolSize, Logger logger) {
        this.logger = logger;
        this.mysql = false;
        HikariConfig config = new HikariConfig();
        config.setJdbcUrl("jdbc:sqlite:" + file.getAbsolutePath());
        config.setMaximumPoolSize(1);
        config.setMinimumIdle(1);
        config.setConnectionTimeout(5000);
        config.setConnectionInitSql("PRAGMA busy_timeout=5000");
        // Foreign keys are set when each connection opens, not only on the one migrate uses.
        config.addDataSourceProperty("foreign_keys", "true");
        config.setConnectionTestQuery("SELECT 1");
        config.setPoolName("DuskGiveaways-SQLite");
        this.pool = new HikariDataSource(config);
    }

    /**
     * Builds a MySQL-backed instance through the private constructor, with the UTC server timezone
     * and UTF-8 set in the JDBC URL and useSSL taken from ssl.
     */
    public static SqliteDatabase mysql(String host,int port,String database,String username,String password,boolean ssl,int poolSize,Logger logger){
        HikariConfig config=new HikariConfig();
        config.setDriverClassName("com.mysql.cj.jdbc.Driver");
        config.setJdbcUrl("jdbc:mysql://"+host+":"+port+"/"+database+"?useUnicode=true&characterEncoding=utf8&useSSL="+ssl+"&serverTimezone=UTC");
        config.setUsername(username);config.setPassword(password);
        // The maximum is at least 2, and minimum idle is always 2. For example, a poolSize of 1
        // gives a maximum of 2 and a minimum idle of 2.
        config.setMaximumPoolSize(Math.max(2,poolSize));config.setMinimumIdle(2);config.setConnectionTimeout(5000);config.setPoolName("DuskGiveaways-MySQL");
        return new SqliteDatabase(new HikariDataSource(config),logger,true);
    }
    /**
     * Takes a ready pool; only the mysql factory uses it, and it passes true.
     */
    private SqliteDatabase(HikariDataSource pool,Logger logger,boolean mysql){this.pool=pool;this.logger=logger;this.mysql=mysql;}

    /**
     * Creates every table and index if missing, so it can run on each start. Other methods query
     * these tables, so on a new database it runs before them; any SQL failure here becomes an
     * IllegalStateException.
     */
    @Override public void migrate() {
        try (Connection c = pool.getConnection(); Statement s = c.createStatement()) {
            if(!mysql){ s.execute("PRAGMA journal_mode=WAL"); s.execute("PRAGMA foreign_keys=ON"); s.execute("PRAGMA busy_timeout=5000"); }
            s.executeUpdate("CREATE TABLE IF NOT EXISTS dg_schema(version INTEGER NOT NULL)");
            // Inserts the version row 1 only when the table is empty, so repeated runs leave
            // exactly one row.
            s.executeUpdate("INSERT INTO dg_schema(version) SELECT 1 WHERE NOT EXISTS(SELECT 1 FROM dg_schema)");
            if(mysql){
                s.executeUpdate("CREATE TABLE IF NOT EXISTS giveaways (id VARCHAR(36) PRIMARY KEY, creator_id VARCHAR(36) NOT NULL, creator_name VARCHAR(16) NOT NULL, created_at BIGINT NOT NULL, starts_at BIGINT NOT NULL, ends_at BIGINT NOT NULL, status VARCHAR(32) NOT NULL, winner_count INT NOT NULL, reward_type VARCHAR(32) NOT NULL, reward_payload MEDIUMTEXT NOT NULL, reward_label VARCHAR(255) NOT NULL, revision INT NOT NULL DEFAULT 0)");
                s.executeUpdate("CREATE TABLE IF NOT EXISTS participants (giveaway_id VARCHAR(36) NOT NULL, player_id VARCHAR(36) NOT NULL, player_name VARCHAR(16) NOT NULL, joined_at BIGINT NOT NULL, PRIMARY KEY(giveaway_id, player_id))");
                s.executeUpdate("CREATE TABLE IF NOT EXISTS escrows (id VARCHAR(36) PRIMARY KEY, giveaway_id VARCHAR(36) NOT NULL UNIQUE, owner_id VARCHAR(36) NOT NULL, fingerprint VARCHAR(255) NOT NULL, status VARCHAR(32) NOT NULL, created_at BIGINT NOT NULL, updated_at BIGINT NOT NULL)");
                s.executeUpdate("CREATE TABLE IF NOT EXISTS payouts (id VARCHAR(36) PRIMARY KEY, giveaway_id VARCHAR(36) NOT NULL, winner_id VARCHAR(36) NOT NULL, winner_number INT NOT NULL, type VARCHAR(32) NOT NULL, payload MEDIUMTEXT NOT NULL, status VARCHAR(32) NOT NULL, created_at BIGINT NOT NULL, updated_at BIGINT NOT NULL, UNIQUE KEY dg_payout_unique(giveaway_id,winner_id))");
                s.executeUpdate("CREATE TABLE IF NOT EXISTS audit_log (id BIGINT AUTO_INCREMENT PRIMARY KEY, at BIGINT NOT NULL, action VARCHAR(64) NOT NULL, giveaway_id VARCHAR(36), actor_id VARCHAR(36), detail TEXT NOT NULL)");
                s.executeUpdate("CREATE TABLE IF NOT EXISTS giveaway_bans (player_id VARCHAR(36) PRIMARY KEY, player_name VARCHAR(16) NOT NULL, banned_by_id VARCHAR(36) NOT NULL, banned_by_name VARCHAR(16) NOT NULL, reason TEXT NOT NULL, created_at BIGINT NOT NULL, expires_at BIGINT NULL)");
            } else {
            // The SQLite tables add a CHECK that winner_count is at least 1, and foreign keys from
            // participants, escrows and payouts to giveaways(id), so those rows need an existing
            // giveaway. Column order matters: createGiveaway and escrow inserts use positional
            // VALUES lists.
            s.executeUpdate("""
                CREATE TABLE IF NOT EXISTS giveaways (
                  id TEXT PRIMARY KEY, creator_id TEXT NOT NULL, creator_name TEXT NOT NULL,
                  created_at INTEGER NOT NULL, starts_at INTEGER NOT NULL, ends_at INTEGER NOT NULL,
                  status TEXT NOT NULL, winner_count INTEGER NOT NULL CHECK(winner_count > 0),
                  reward_type TEXT NOT NULL, reward_payload TEXT NOT NULL, reward_label TEXT NOT NULL,
                  revision INTEGER NOT NULL DEFAULT 0)""");
            s.executeUpdate("""
                CREATE TABLE IF NOT EXISTS participants (
                  giveaway_id TEXT NOT NULL, player_id TEXT NOT NULL, player_name TEXT NOT NULL,
                  joined_at INTEGER NOT NULL, PRIMARY KEY(giveaway_id, player_id),
                  FOREIGN KEY(giveaway_id) REFERENCES giveaways(id))""");
            s.executeUpdate("""
                CREATE TABLE IF NOT EXISTS escrows (
                  id TEXT PRIMARY KEY, giveaway_id TEXT NOT NULL UNIQUE, owner_id TEXT NOT NULL,
                  fingerprint TEXT NOT NULL, status TEXT NOT NULL, created_at INTEGER NOT NULL, updated_at INTEGER NOT NULL,
                  FOREIGN KEY(giveaway_id) REFERENCES giveaways(id))""");
            // UNIQUE(giveaway_id, winner_id) allows one payout per player per giveaway; a second
            // insert for the same pair fails.
            s.executeUpdate("""
                CREATE TABLE IF NOT EXISTS payouts (
                  id TEXT PRIMARY KEY, giveaway_id TEXT NOT NULL, winner_id TEXT NOT NULL,
                  winner_number INTEGER NOT NULL, type TEXT NOT NULL, payload TEXT NOT NULL,
                  status TEXT NOT NULL, created_at INTEGER NOT NULL, updated_at INTEGER NOT NULL,
                  UNIQUE(giveaway_id,winner_id), FOREIGN KEY(giveaway_id) REFERENCES giveaways(id))""");
            s.executeUpdate("CREATE TABLE IF NOT EXISTS audit_log (id INTEGER PRIMARY KEY AUTOINCREMENT, at INTEGER NOT NULL, action TEXT NOT NULL, giveaway_id TEXT, actor_id TEXT, detail TEXT NOT NULL)");
            s.executeUpdate("CREATE TABLE IF NOT EXISTS giveaway_bans (player_id TEXT PRIMARY KEY, player_name TEXT NOT NULL, banned_by_id TEXT NOT NULL, banned_by_name TEXT NOT NULL, reason TEXT NOT NULL, created_at INTEGER NOT NULL, expires_at INTEGER)");
            }
            // MySQL lacks CREATE INDEX IF NOT EXISTS, so an already existing index is ignored
            if(mysql){try{s.executeUpdate("CREATE INDEX dg_giveaway_deadline ON giveaways(status, ends_at)");}catch(SQLException ignored){}try{s.executeUpdate("CREATE INDEX dg_payout_winner ON payouts(winner_id,status)");}catch(SQLException ignored){}}else{s.executeUpdate("CREATE INDEX IF NOT EXISTS dg_giveaway_deadline ON giveaways(status, ends_at)");s.executeUpdate("CREATE INDEX IF NOT EXISTS dg_payout_winner ON payouts(winner_id,status)");}
        } catch (SQLException e) {
            throw new IllegalStateException("Cannot initialize DuskGiveaways schema", e);
        }
    }

    /**
     * Runs work on one connection with auto-commit off. A normal return, including false or empty,
     * commits everything done so far; only a thrown exception rolls back, and any exception is
     * rethrown wrapped in IllegalStateException. Work must use the passed connection c, for
     * example update(c, ...): with the single SQLite connection, the pool-based helpers would wait
     * for a connection that tx is holding.
     */
    private <T> T tx(Sql<T> work) {
        try (Connection c = pool.getConnection()) {
            c.setAutoCommit(false);
            try { T r = work.run(c); c.commit(); return r; }
            catch (Exception e) { c.rollback(); throw e; }
        } catch (Exception e) { throw new IllegalStateException("Database operation failed", e); }
    }

    /**
     * Writes the giveaway and its escrow in one transaction, so neither row exists without the
     * other. The stored status is always ESCROW_PENDING and the revision always 0, whatever g
     * carries. The escrow starts as PREPARED, with created and updated set to the same moment.
     */
    @Override public void createGiveaway(Giveaway g, UUID escrowId, String fp) {
        tx(c -> {
            long now = System.currentTimeMillis();
            try (PreparedStatement p = c.prepareStatement("INSERT INTO giveaways VALUES(?,?,?,?,?,?,?,?,?,?,?,0)")) {
                p.setString(1, g.id().toString()); p.setString(2, g.creatorId().toString());
                p.setString(3, g.creatorName()); p.setLong(4, g.createdAt().toEpochMilli());
                p.setLong(5, g.startsAt().toEpochMilli()); p.setLong(6, g.endsAt().toEpochMilli());
                p.setString(7, GiveawayStatus.ESCROW_PENDING.name()); p.setInt(8, g.winnerCount());
                p.setString(9, g.rewardType().name()); p.setString(10, g.rewardPayload());
                p.setString(11, g.rewardLabel()); p.executeUpdate();
            }
            try (PreparedStatement p = c.prepareStatement("INSERT INTO escrows VALUES(?,?,?,?,?,?,?)")) {
                p.setString(1, escrowId.toString()); p.setString(2, g.id().toString());
                p.setString(3, g.creatorId().toString()); p.setString(4, fp);
                p.setString(5, "PREPARED"); p.setLong(6, now); p.setLong(7, now); p.executeUpdate();
            }
            return null;
        });
    }

    /**
     * Returns empty when no row has this id.
     */
    @Override public Optional<Giveaway> giveaway(UUID id) {
        try (Connection c = pool.getConnection(); PreparedStatement p = c.prepareStatement("SELECT * FROM giveaways WHERE id=?")) {
            p.setString(1, id.toString());
            try (ResultSet r = p.executeQuery()) { return r.next() ? Optional.of(readGiveaway(r)) : Optional.empty(); }
        } catch (SQLException e) { throw new IllegalStateException(e); }
    }

    @Override public List<Giveaway> activeGiveaways() {
        // Sorted by ends_at ascending, so the soonest deadline comes first.
        return queryGiveaways("SELECT * FROM giveaways WHERE status='ACTIVE' ORDER BY ends_at ASC");
    }

    /**
     * A giveaway still ENDING at startup was stopped before its payouts were written, so it goes
     * back to ACTIVE and its passed deadline draws again.
     */
    @Override public List<Giveaway> deadlinesAfterRestart() {
        update("UPDATE giveaways SET status='ACTIVE',revision=revision+1 WHERE status='ENDING'");
        // Returns SCHEDULED giveaways as well as ACTIVE ones, including those just reset from
        // ENDING.
        return queryGiveaways("SELECT * FROM giveaways WHERE status IN ('ACTIVE','SCHEDULED') ORDER BY ends_at ASC");
    }

    private List<Giveaway> queryGiveaways(String sql) {
        try (Connection c = pool.getConnection(); PreparedStatement p = c.prepareStatement(sql); ResultSet r = p.executeQuery()) {
            List<Giveaway> giveaways = new ArrayList<>();
            while (r.next()) giveaways.add(readGiveaway(r));
            return giveaways;
        } catch (SQLException e) { throw new IllegalStateException(e); }
    }

    /**
     * Only a PREPARED escrow moves to REMOVED. A second call, or an unknown id, changes no row and
     * returns false.
     */
    @Override public boolean markEscrowRemoved(UUID id) {
        return update("UPDATE escrows SET status='REMOVED',updated_at=? WHERE id=? AND status='PREPARED'", System.currentTimeMillis(), id.toString()) == 1;
    }

    /**
     * Escrow steps are PREPARED, then REMOVED through markEscrowRemoved, then COMMITTED here. If
     * the escrow is not REMOVED, nothing changes and false is returned. Otherwise the escrow
     * commits and the giveaway moves from ESCROW_PENDING to ACTIVE. A false from the second update
     * still commits the escrow change, because tx commits on any normal return.
     */
    @Override public boolean commitEscrowAndActivate(UUID escrow, UUID giveaway) {
        return tx(c -> {
            long now = System.currentTimeMillis();
            try (PreparedStatement p = c.prepareStatement("UPDATE escrows SET status='COMMITTED',updated_at=? WHERE id=? AND status='REMOVED'")) {
                p.setLong(1, now); p.setString(2, escrow.toString());
                if (p.executeUpdate() != 1) return false;
            }
            try (PreparedStatement g = c.prepareStatement("UPDATE giveaways SET status='ACTIVE',revision=revision+1 WHERE id=? AND status='ESCROW_PENDING'")) {
                g.setString(1, giveaway.toString()); return g.executeUpdate() == 1;
            }
        });
    }

    /**
     * Lists escrows still PREPARED or REMOVED, that is, ones that never reached COMMITTED.
     */
    @Override public List<UUID> unfinishedEscrows() {
        try (Connection c = pool.getConnection(); PreparedStatement p = c.prepareStatement("SELECT id FROM escrows WHERE status IN ('PREPARED','REMOVED')"); ResultSet r = p.executeQuery()) {
            List<UUID> ids = new ArrayList<>(); while(r.next()) ids.add(UUID.fromString(r.getString(1))); return ids;
        } catch(SQLException e){throw new IllegalStateException(e);}
    }

    /**
     * revision is the value the caller last read. Every status change bumps it, so a join built on
     * stale data fails. For example, a caller reads revision 3, transitionToEnding raises it to 4,
     * and a join passing 3 returns false. The result is true only when a new participant row is
     * inserted; joining twice returns false because the ignore-insert affects no row.
     */
    @Override public boolean join(UUID g, UUID player, String name, int revision) {
        return tx(c -> {
            try (PreparedStatement s = c.prepareStatement("SELECT status,revision FROM giveaways WHERE id=?")) {
                s.setString(1, g.toString());
                try(ResultSet r=s.executeQuery()){ if(!r.next() || !"ACTIVE".equals(r.getString(1)) || r.getInt(2)!=revision) return false; }
            }
            try (PreparedStatement p = c.prepareStatement(mysql ? "INSERT IGNORE INTO participants VALUES(?,?,?,?)" : "INSERT OR IGNORE INTO participants VALUES(?,?,?,?)")) {
                p.setString(1, g.toString()); p.setString(2, player.toString()); p.setString(3, name);
                p.setLong(4, System.currentTimeMillis()); return p.executeUpdate() == 1;
            }
        });
    }

    /**
     * True only when a participant row was deleted; the giveaway's status is not checked.
     */
    @Override public boolean leave(UUID g, UUID p) {
        return update("DELETE FROM participants WHERE giveaway_id=? AND player_id=?", g.toString(), p.toString()) == 1;
    }

    @Override public boolean isParticipating(UUID g, UUID p) {
        // True when at least one matching row exists.
        return scalar("SELECT 1 FROM participants WHERE giveaway_id=? AND player_id=?", g.toString(), p.toString());
    }

    @Override public int participantCount(UUID g) {
        // COUNT(*) always yields one row, so the 0 fallback covers only an empty result set.
        try (Connection c=pool.getConnection(); PreparedStatement p=c.prepareStatement("SELECT COUNT(*) FROM participants WHERE giveaway_id=?")) { p.setString(1,g.toString()); try(ResultSet r=p.executeQuery()){return r.next()?r.getInt(1):0;} } catch(SQLException e){throw new IllegalStateException(e);} }

    /**
     * Duplicates are removed while keeping order, so there is one placeholder per distinct id.
     * Giveaways with no participants are absent from the map rather than mapped to 0. For example,
     * [A, B, A] binds two placeholders, and if only A has 3 participants the result is {A=3}. Very
     * large collections build one placeholder per id in a single statement.
     */
    @Override public Map<UUID, Integer> participantCounts(Collection<UUID> giveaways) {
        if(giveaways.isEmpty()) return Map.of();
        List<UUID> requested = new ArrayList<>(new LinkedHashSet<>(giveaways));
        Map<UUID, Integer> counts = new HashMap<>();
        String placeholders = String.join(",", Collections.nCopies(requested.size(), "?"));
        String sql = "SELECT giveaway_id,COUNT(*) FROM participants WHERE giveaway_id IN "
                + "(" + placeholders + ") GROUP BY giveaway_id";
        try (Connection c=pool.getConnection(); PreparedStatement p=c.prepareStatement(sql)) {
            for(int i=0;i<requested.size();i++) p.setString(i+1, requested.get(i).toString());
            try(ResultSet r=p.executeQuery()){ while(r.next()) counts.put(UUID.fromString(r.getString(1)), r.getInt(2)); return counts; }
        } catch(SQLException e){throw new IllegalStateException(e);} }

    @Override public Optional<GiveawayBan> activeBan(UUID player, Instant now) {
        // A ban counts when it has no expiry or expires strictly after now. A ban whose expires_at
        // equals now is already lifted.
        try(Connection c=pool.getConnection(); PreparedStatement p=c.prepareStatement("SELECT * FROM giveaway_bans WHERE player_id=? AND (expires_at IS NULL OR expires_at>?)")){p.setString(1,player.toString());p.setLong(2,now.toEpochMilli());try(ResultSet r=p.executeQuery()){return r.next()?Optional.of(readBan(r)):Optional.empty();}}catch(SQLException e){throw new IllegalStateException(e);} }
    /**
     * Upserts keyed on player_id, so a player has at most one ban and a new ban replaces the old
     * one in full, created_at included. A permanent ban is stored with a NULL expiry, which
     * activeBan and readBan treat as never ending.
     */
    @Override public void ban(GiveawayBan ban){try(Connection c=pool.getConnection(); PreparedStatement p=c.prepareStatement(mysql?"INSERT INTO giveaway_bans(player_id,player_name,banned_by_id,banned_by_name,reason,created_at,expires_at) VALUES(?,?,?,?,?,?,?) ON DUPLICATE KEY UPDATE player_name=VALUES(player_name),banned_by_id=VALUES(banned_by_id),banned_by_name=VALUES(banned_by_name),reason=VALUES(reason),created_at=VALUES(created_at),expires_at=VALUES(expires_at)":"INSERT OR REPLACE INTO giveaway_bans(player_id,player_name,banned_by_id,banned_by_name,reason,created_at,expires_at) VALUES(?,?,?,?,?,?,?)")){p.setString(1,ban.playerId().toString());p.setString(2,ban.playerName());p.setString(3,ban.bannedById().toString());p.setString(4,ban.bannedByName());p.setString(5,ban.reason());p.setLong(6,ban.createdAt().toEpochMilli());if(ban.permanent())p.setNull(7,Types.BIGINT);else p.setLong(7,ban.expiresAt().toEpochMilli());p.executeUpdate();}catch(SQLException e){throw new IllegalStateException(e);} }
    /**
     * True when a ban row was removed.
     */
    @Override public boolean unban(UUID playerId){try(Connection c=pool.getConnection(); PreparedStatement p=c.prepareStatement("DELETE FROM giveaway_bans WHERE player_id=?")){p.setString(1,playerId.toString());return p.executeUpdate()>0;}catch(SQLException e){throw new IllegalStateException(e);} }

    /**
     * Moves an ACTIVE giveaway to ENDING and returns the row as read before the update, so the
     * returned status is still ACTIVE and its revision is the old one. The UPDATE repeats the
     * status check, so if another change lands between the read and the write, zero rows change
     * and the result is empty.
     */
    @Override public Optional<Giveaway> transitionToEnding(UUID id) {
        return tx(c -> {
            Giveaway g;
            try(PreparedStatement p=c.prepareStatement("SELECT * FROM giveaways WHERE id=?")){p.setString(1,id.toString());try(ResultSet r=p.executeQuery()){if(!r.next())return Optional.empty();g=readGiveaway(r);}}
            if(g.status()!=GiveawayStatus.ACTIVE)return Optional.empty();
            try(PreparedStatement p=c.prepareStatement("UPDATE giveaways SET status='ENDING',revision=revision+1 WHERE id=? AND status='ACTIVE'")){p.setString(1,id.toString());if(p.executeUpdate()!=1)return Optional.empty();}
            return Optional.of(g);
        });
    }

    /**
     * The creator is left out unless creatorAllowed is true. There is no ORDER BY, so the list
     * order is whatever the database returns.
     */
    @Override public List<UUID> eligibleParticipants(UUID g, UUID creator, boolean creatorAllowed) {
        try (Connection c=pool.getConnection(); PreparedStatement p=c.prepareStatement(creatorAllowed?"SELECT player_id FROM participants WHERE giveaway_id=?":"SELECT player_id FROM participants WHERE giveaway_id=? AND player_id<>?")) { p.setString(1,g.toString()); if(!creatorAllowed)p.setString(2,creator.toString()); try(ResultSet r=p.executeQuery()){List<UUID> players=new ArrayList<>(); while(r.next())players.add(UUID.fromString(r.getString(1)));return players;} } catch(SQLException e){throw new IllegalStateException(e);} }

    /**
     * Inserts one PENDING payout per winner, with winner_number counting from 1 in list order, for
     * example [X, Y] gives X=1 and Y=2. Reward type and payload are copied from the giveaway row
     * by INSERT ... SELECT, so an unknown giveaway id inserts nothing. The same winner listed
     * twice breaks the unique key, throws, and rolls back every insert. The result reports only
     * the ENDING-to-ENDED change; payouts inserted before a false result are still committed.
     */
    @Override public boolean createPayoutsAndEnd(UUID g, List<UUID> winners, Instant now) {
        return tx(c -> {
            for(int i=0;i<winners.size();i++) try (PreparedStatement p=c.prepareStatement("INSERT INTO payouts(id,giveaway_id,winner_id,winner_number,type,payload,status,created_at,updated_at) SELECT ?,id,?,?,reward_type,reward_payload,'PENDING',?,? FROM giveaways WHERE id=?")) {
                p.setString(1,UUID.randomUUID().toString());p.setString(2,winners.get(i).toString());p.setInt(3,i+1);p.setLong(4,now.toEpochMilli());p.setLong(5,now.toEpochMilli());p.setString(6,g.toString());p.executeUpdate();
            }
            return update(c,"UPDATE giveaways SET status='ENDED',revision=revision+1 WHERE id=? AND status='ENDING'",g.toString())==1;
        });
    }

    @Override public List<Payout> pendingPayoutsFor(UUID player) { return queryPayouts("SELECT * FROM payouts WHERE winner_id=? AND status='PENDING'", player.toString()); }

    /**
     * Claims a PENDING payout for this winner by moving it to EXECUTING. The conditional update
     * lets only one caller win the claim. The returned Payout was read before the update, so its
     * status reads PENDING. A missing payout, a different winner, or a payout that is no longer
     * PENDING gives empty.
     */
    @Override public Optional<Payout> beginPayout(UUID id, UUID winner) {
        return tx(c -> {
            try (PreparedStatement p=c.prepareStatement("SELECT * FROM payouts WHERE id=? AND winner_id=? AND status='PENDING'")){p.setString(1,id.toString());p.setString(2,winner.toString());try(ResultSet r=p.executeQuery()){if(!r.next())return Optional.empty();Payout payout=readPayout(r);if(update(c,"UPDATE payouts SET status='EXECUTING',updated_at=? WHERE id=? AND status='PENDING'",System.currentTimeMillis(),id.toString())!=1)return Optional.empty();return Optional.of(payout);}}
        });
    }

    /**
     * True only when the payout was EXECUTING; DELIVERED is never reached from any other status.
     */
    @Override public boolean completePayout(UUID id) { return update("UPDATE payouts SET status='DELIVERED',updated_at=? WHERE id=? AND status='EXECUTING'", System.currentTimeMillis(), id.toString())==1; }
    /**
     * Leaves no result; a payout that is not EXECUTING stays unchanged.
     */
    @Override public void markPayoutAmbiguous(UUID id) { update("UPDATE payouts SET status='AMBIGUOUS',updated_at=? WHERE id=? AND status='EXECUTING'", System.currentTimeMillis(), id.toString()); }
    /**
     * Hands an EXECUTING payout that delivered nothing back to PENDING.
     */
    @Override public void releasePayout(UUID id) { update("UPDATE payouts SET status='PENDING',updated_at=? WHERE id=? AND status='EXECUTING'", System.currentTimeMillis(), id.toString()); }

    /**
     * Only an ACTIVE giveaway can be cancelled, and any other status gives empty with nothing
     * changed. The refund goes to the creator with winner_number 0, which sets it apart from
     * winners, who are numbered from 1. The escrow moves to REFUND_PENDING only if it was
     * COMMITTED. The returned giveaway is the row read before the change.
     */
    @Override public Optional<Giveaway> cancelAndCreateRefund(UUID id, UUID admin) {
        return tx(c -> {
            Giveaway g; try(PreparedStatement p=c.prepareStatement("SELECT * FROM giveaways WHERE id=?")){p.setString(1,id.toString());try(ResultSet r=p.executeQuery()){if(!r.next())return Optional.empty();g=readGiveaway(r);}}
            if(g.status()!=GiveawayStatus.ACTIVE)return Optional.empty();
            if(update(c,"UPDATE giveaways SET status='CANCELLED',revision=revision+1 WHERE id=? AND status='ACTIVE'",id.toString())!=1)return Optional.empty();
            long now=System.currentTimeMillis();
            try(PreparedStatement p=c.prepareStatement("INSERT INTO payouts(id,giveaway_id,winner_id,winner_number,type,payload,status,created_at,updated_at) VALUES(?,?,?,?,?,?, 'PENDING',?,?)")){p.setString(1,UUID.randomUUID().toString());p.setString(2,id.toString());p.setString(3,g.creatorId().toString());p.setInt(4,0);p.setString(5,g.rewardType().name());p.setString(6,g.rewardPayload());p.setLong(7,now);p.setLong(8,now);p.executeUpdate();}
            update(c,"UPDATE escrows SET status='REFUND_PENDING',updated_at=? WHERE giveaway_id=? AND status='COMMITTED'",now,id.toString());
            return Optional.of(g);
        });
    }

    @Override public List<Payout> ambiguousPayouts(){return queryPayouts("SELECT * FROM payouts WHERE status='AMBIGUOUS'");}
    /**
     * EXECUTING is included, so payouts claimed but never finished are returned along with PENDING
     * ones.
     */
    @Override public List<Payout> pendingPayouts(){return queryPayouts("SELECT * FROM payouts WHERE status IN ('PENDING','EXECUTING')");}
    /**
     * Counts a creator's giveaways in ESCROW_PENDING, ACTIVE, ENDING or PAYOUT_PENDING; SCHEDULED,
     * ENDED and CANCELLED are not counted.
     */
    @Override public int activeCountByCreator(UUID id) { try(Connection c=pool.getConnection(); PreparedStatement p=c.prepareStatement("SELECT COUNT(*) FROM giveaways WHERE creator_id=? AND status IN ('ESCROW_PENDING','ACTIVE','ENDING','PAYOUT_PENDING')")){p.setString(1,id.toString());try(ResultSet r=p.executeQuery()){return r.next()?r.getInt(1):0;}}catch(SQLException e){throw new IllegalStateException(e);} }
    /**
     * MAX over no rows yields a single NULL row, and getLong reads that NULL as 0, so wasNull
     * turns it into empty instead of the epoch.
     */
    @Override public Optional<Instant> latestCreateAt(UUID id) { try(Connection c=pool.getConnection(); PreparedStatement p=c.prepareStatement("SELECT MAX(created_at) FROM giveaways WHERE creator_id=?")){p.setString(1,id.toString());try(ResultSet r=p.executeQuery()){if(!r.next())return Optional.empty();long latest=r.getLong(1);return r.wasNull()?Optional.empty():Optional.of(Instant.ofEpochMilli(latest));}}catch(SQLException e){throw new IllegalStateException(e);} }

    /**
     * A failed write is logged as a warning and not thrown, so an audit entry can never abort the
     * caller. A null giveaway or actor id is stored as NULL.
     */
    @Override public void audit(String action,UUID g,UUID actor,String detail){try(Connection c=pool.getConnection(); PreparedStatement p=c.prepareStatement("INSERT INTO audit_log(at,action,giveaway_id,actor_id,detail) VALUES(?,?,?,?,?)")){p.setLong(1,System.currentTimeMillis());p.setString(2,action);p.setString(3,g==null?null:g.toString());p.setString(4,actor==null?null:actor.toString());p.setString(5,detail);p.executeUpdate();}catch(SQLException e){logger.warning("Could not write audit entry: "+e.getMessage());}}
    private List<Payout> queryPayouts(String sql,String...args){try(Connection c=pool.getConnection(); PreparedStatement p=c.prepareStatement(sql)){for(int i=0;i<args.length;i++)p.setString(i+1,args[i]);try(ResultSet r=p.executeQuery()){List<Payout> payouts=new ArrayList<>();while(r.next())payouts.add(readPayout(r));return payouts;}}catch(SQLException e){throw new IllegalStateException(e);}}
    private int update(String sql,Object...a){try(Connection c=pool.getConnection()){return update(c,sql,a);}catch(SQLException e){throw new IllegalStateException(e);}}
    /**
     * Only Long values are bound as numbers; every other value goes through String.valueOf. UUIDs
     * therefore arrive as text, an Integer is bound as text, and a null becomes the text "null".
     * Callers pass ids already converted with toString for this reason.
     */
    private int update(Connection c,String sql,Object...a)throws SQLException{try(PreparedStatement p=c.prepareStatement(sql)){for(int i=0;i<a.length;i++){if(a[i]instanceof Long l)p.setLong(i+1,l);else p.setString(i+1,String.valueOf(a[i]));}return p.executeUpdate();}}
    private boolean scalar(String sql,String...a){try(Connection c=pool.getConnection(); PreparedStatement p=c.prepareStatement(sql)){for(int i=0;i<a.length;i++)p.setString(i+1,a[i]);try(ResultSet r=p.executeQuery()){return r.next();}}catch(SQLException e){throw new IllegalStateException(e);}}
    /**
     * Status and reward type use enum valueOf, so a stored name with no matching constant throws
     * IllegalArgumentException.
     */
    private Giveaway readGiveaway(ResultSet r)throws SQLException{return new Giveaway(UUID.fromString(r.getString("id")),UUID.fromString(r.getString("creator_id")),r.getString("creator_name"),Instant.ofEpochMilli(r.getLong("created_at")),Instant.ofEpochMilli(r.getLong("starts_at")),Instant.ofEpochMilli(r.getLong("ends_at")),GiveawayStatus.valueOf(r.getString("status")),r.getInt("winner_count"),RewardType.valueOf(r.getString("reward_type")),r.getString("reward_payload"),r.getString("reward_label"),r.getInt("revision"));}
    private Payout readPayout(ResultSet r)throws SQLException{return new Payout(UUID.fromString(r.getString("id")),UUID.fromString(r.getString("giveaway_id")),UUID.fromString(r.getString("winner_id")),r.getInt("winner_number"),RewardType.valueOf(r.getString("type")),r.getString("payload"),PayoutStatus.valueOf(r.getString("status")));}
    /**
     * getLong returns 0 for a NULL expires_at, so wasNull is read right after it, before any other
     * getter, to tell a permanent ban from an expiry at the epoch.
     */
    private GiveawayBan readBan(ResultSet r)throws SQLException{long expiry=r.getLong("expires_at");boolean permanent=r.wasNull();return new GiveawayBan(UUID.fromString(r.getString("player_id")),r.getString("player_name"),UUID.fromString(r.getString("banned_by_id")),r.getString("banned_by_name"),r.getString("reason"),Instant.ofEpochMilli(r.getLong("created_at")),permanent?null:Instant.ofEpochMilli(expiry));}
    @Override public void close(){pool.close();}
    /**
     * run may throw any Exception, so lambdas can throw SQLException directly; tx wraps whatever
     * escapes.
     */
    @FunctionalInterface private interface Sql<T>{T run(Connection c)throws Exception;}
}
