-- name: select-tokens-for-user
SELECT * FROM user_tokens WHERE user_id = :id

-- name: select-all-tokens
SELECT * FROM user_tokens

-- name: save-token<!
INSERT INTO user_tokens (user_id, label, hashed, expires_at) VALUES (:user_id, :label, :hashed, :expires_at)

-- name: update-used-at!
UPDATE user_tokens SET used_at = CURRENT_TIMESTAMP WHERE id = :id

-- name: delete-user-token!
DELETE FROM user_tokens WHERE id = :id AND user_id = :user_id

-- name: delete-token!
DELETE FROM user_tokens WHERE id = :id
